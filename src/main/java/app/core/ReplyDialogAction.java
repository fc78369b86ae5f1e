package app.core;

import net.prinobex.supermap.MainActivity;

// Перекомпоновка MainActivity.ActionButton с сохранёнными аргументами.
public final class ReplyDialogAction implements z2.e_2 {
    public final MainActivity activity;
    public final String title;
    public final String subtitle;
    public final long duration;
    public final T.o_2 style;
    public final z2.a onClick;
    public final int flags;

    public ReplyDialogAction(MainActivity activity, String title, String subtitle, long duration, T.o_2 style, z2.a onClick, int flags) {
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.duration = duration;
        this.style = style;
        this.onClick = onClick;
        this.flags = flags;
    }

    /**
     * p1 must be an H.q_2 and p2 an Integer, or the casts throw. p2's value itself is ignored.
     * flags with bit 0 set pass through H.d_2.Z before ActionButton receives them.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        ((Integer)p2).intValue();
        int changed = flags;
        int res = H.d_2.Z(changed | 1);
        this.activity.ActionButton(title, subtitle, duration, style, onClick, (H.q_2)p1, res);
        return m2.n_2.a;
    }
}
