/*
 * Builds the status line for the current connection, online count, nearest hazard ahead and page,
 * and returns it paired with the unchanged page. invoke unpacks the four values into a new
 * instance and evaluates it at once without suspending.
 */
package app.core;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function5;

public final class StatusTextCoroutine extends SuspendLambda implements Function5<Object, Object, Object, Object, Object, Object> {
    public ConnectionState connectionState;
    public int onlineCount;
    public AheadHazard ahead;
    public int page;

    @Override
    public final Object invoke(Object one, Object two, Object three, Object four, Object five) {
        StatusTextCoroutine c = new StatusTextCoroutine(5, (Continuation) five);
        c.connectionState = (ConnectionState) one;
        // The second and fourth arguments must be Numbers; the third may be null, which selects
        // the connection text.
        c.onlineCount = ((Number) two).intValue();
        c.ahead = (AheadHazard) three;
        c.page = ((Number) four).intValue();
        return c.invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        ConnectionState connectionState = this.connectionState;
        int onlineCount = this.onlineCount;
        AheadHazard ahead = this.ahead;
        int page = this.page;


        String text;
        // Order of priority: the locked message wins, then a hazard ahead with its type's emoji,
        // title and rounded distance, then the connection text.
        if (HazardClient.locked.getValue()) text = "Нужно обновить приложение — откройте SuperMap";
        else if (ahead != null) {
            // Rounding example: dist 1 gives 50 m, 50 stays 50 m, 51 gives 100 m, and 0 gives 0 m.
            // distance is rounded up to the next 50 m
            text = HazardTypes.getHazardType(ahead.getHazard().getType()).getEmoji() + " " + HazardTypes.getHazardType(ahead.getHazard().getType()).getTitle() + " впереди · "
						+ ((ahead.getDist() + 49) / 50) * 50 + " м";
        } else text = connectionState == ConnectionState.ONLINE
				? "На связи · водителей онлайн: " + onlineCount : "Нет связи с сервером, переподключаюсь…";
        return new kotlin.Pair(text, new Integer(page));
    }

    public StatusTextCoroutine(int arity, Continuation completion) {
        super(arity, completion);
    }
}
