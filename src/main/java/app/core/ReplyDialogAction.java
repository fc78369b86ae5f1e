package app.core;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import net.prinobex.supermap.MainActivity;

// Перекомпоновка MainActivity.ActionButton с сохранёнными аргументами.
public final class ReplyDialogAction implements Function2 {
    public final MainActivity activity;
    public final String emoji;
    public final String label;
    public final long color;
    public final Modifier modifier;
    public final Function0 onClick;
    public final int flags;

    public ReplyDialogAction(MainActivity activity, String emoji, String label, long color, Modifier modifier, Function0 onClick, int flags) {
        this.activity = activity;
        this.emoji = emoji;
        this.label = label;
        this.color = color;
        this.modifier = modifier;
        this.onClick = onClick;
        this.flags = flags;
    }

    /**
     * p1 must be a Composer and p2 an Integer, or the casts throw. p2's value itself is ignored.
     * flags with bit 0 set pass through updateChangedFlags before ActionButton receives them.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        ((Integer)p2).intValue();
        int changed = flags;
        int res = RecomposeScopeImplKt.updateChangedFlags(changed | 1);
        this.activity.ActionButton(emoji, label, color, modifier, onClick, (Composer)p1, res);
        return Unit.INSTANCE;
    }
}
