package app.core;

import a3.l_2;
import java.util.List;
import q2.d_2;
import s2.i;
import z2.h_2;

/**
 * Builds the status line and returns it paired with the page. The update notice wins over a hazard
 * ahead, and a hazard ahead wins over connection state.
 */
public final class StatusTextCoroutine extends i implements h_2 {
    public MutableState connectionState;
    public int onlineCount;
    public AheadHazard progress;
    public int page;

    @Override
    public final Object j(Object one, Object two, Object three, Object four, Object five) {
        // Each call copies its four arguments into a new instance before running m.
        StatusTextCoroutine c = new StatusTextCoroutine(5, (d_2) five);
        c.connectionState = (MutableState) one;
        c.onlineCount = ((Number) two).intValue();
        c.progress = (AheadHazard) three;
        c.page = ((Number) four).intValue();
        return c.m(m2.n_2.a);
    }

    @Override
    public final Object m(Object result) {
        l_2.J(result);
        MutableState connectionState = this.connectionState;
        int onlineCount = this.onlineCount;
        AheadHazard progress = this.progress;
        int page = this.page;


        String text;
        if ((Boolean) HazardClient.notifyFlag.getValue()) text = "Нужно обновить приложение — откройте SuperMap";
        else if (progress != null) {
            // Rounding example: dist 1 gives 50 m, 50 stays 50 m, 51 gives 100 m, and 0 gives 0 m.
            List hazardTypes = HazardTypes.hazardTypes;
            // distance is rounded up to the next 50 m
            text = HazardTypes.getHazardType(progress.hazard.type).emoji + " " + HazardTypes.getHazardType(progress.hazard.type).title + " впереди · "
						+ ((progress.dist + 49) / 50) * 50 + " м";
        } else text = connectionState == MutableState.ONLINE
				? A.k_2.g(onlineCount, "На связи · водителей онлайн: ") : "Нет связи с сервером, переподключаюсь…";
        // The page goes back unchanged, boxed as an Integer.
        return new m2.g_2(text, new Integer(page));
    }

    public StatusTextCoroutine(int arity, d_2 completion) {
        super(arity, completion);
    }
}
