/*
 * Publishes the app's three dynamic launcher shortcuts, each of which opens MainActivity with its
 * own action. It also reads back a pending shortcut action that is stored in a private preferences
 * file together with a consumption token. The channel field stays null until assigned.
 */
package app.reminder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import com.zallebex.niumalog.MainActivity;
import com.zallebex.niumalog.R;

import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class HomeScreenQuickActions {
    public MethodChannel channel;
    public final Context context;
    public final SharedPreferences prefs;

    public HomeScreenQuickActions(Context context) {
        // The application context keeps this object from holding on to the activity, and it also
        // serves as the context for shortcut intents and icons.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext;
        this.prefs = applicationContext.getSharedPreferences("niuma_home_screen_quick_actions", 0);
    }

    /**
     * label serves as both the short and the long label, and intentAction becomes the action of
     * the launched intent.
     */
    public final ShortcutInfo buildShortcut(String id, String label, String intentAction) {
        Context currentContext = this.context;
        // An explicit intent to MainActivity, in which the action is the only thing that tells the
        // shortcuts apart on launch.
        Intent intent = new Intent(currentContext, MainActivity.class);
        intent.setAction(intentAction);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(currentContext, id).setShortLabel(label).setLongLabel(label).setIcon(Icon.createWithResource(currentContext, R.mipmap.ic_launcher)).setIntent(intent).build();
        Intrinsics.checkNotNullExpressionValue(shortcut, "build(...)");
        return shortcut;
    }

    public final Map getPendingAction() {
        SharedPreferences sharedPreferences = this.prefs;
        String actionId = sharedPreferences.getString("pending_action_id", null);
        String token = sharedPreferences.getString("pending_consumption_token", null);
        // Both the action id and the token must be present and non-blank; otherwise null is
        // returned to mean no pending action.
        if (actionId != null && !StringsKt.isBlank((CharSequence)actionId) && token != null && !StringsKt.isBlank((CharSequence)token)) {
            return MapsKt.mapOf(new Pair("actionId", actionId), new Pair("token", token));
        }
        return null;
    }

    /**
     * setDynamicShortcuts replaces all previously published dynamic shortcuts with these three.
     * The salary label comes from the caller, and the other two labels come from string resources.
     */
    public final void publishShortcuts(String salaryLabel) {
        ShortcutInfo[] shortcuts = new ShortcutInfo[3];
        Context currentContext = this.context;
        ShortcutManager shortcutManager = currentContext.getSystemService(ShortcutManager.class);
        shortcuts[0] = this.buildShortcut("fill_salary", salaryLabel, "com.zallebex.niumalog.action.FILL_SALARY");
        String incomeLabel = currentContext.getString(R.string.shortcut_additional_income);
        Intrinsics.checkNotNullExpressionValue(incomeLabel, "getString(...)");
        shortcuts[1] = this.buildShortcut("add_additional_income", incomeLabel, "com.zallebex.niumalog.action.ADD_ADDITIONAL_INCOME");
        String bookkeepingLabel = currentContext.getString(R.string.shortcut_quick_bookkeeping);
        Intrinsics.checkNotNullExpressionValue(bookkeepingLabel, "getString(...)");
        shortcuts[2] = this.buildShortcut("quick_bookkeeping", bookkeepingLabel, "com.zallebex.niumalog.action.QUICK_BOOKKEEPING");
        shortcutManager.setDynamicShortcuts(ArraysKt.asList(shortcuts));
    }
}
