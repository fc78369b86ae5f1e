package app.core;

import E.E2_2;

import java.util.ArrayList;

/**
 * One class draws 19 fixed pieces of screen content, and caseIndex picks which one. The constants
 * below cover 0 to 18.
 */
public final class ScreenContent implements z2.e_2 {
    public final int caseIndex;

    public ScreenContent(int i) {
        this.caseIndex = i;
    }

    /**
     * Each constant's number must match its case in invoke; renumbering a constant changes what it
     * draws.
     */
    public static final ScreenContent BACK_BUTTON = new ScreenContent(0);
    public static final ScreenContent LISTEN_BUTTON = new ScreenContent(1);
    public static final ScreenContent OWN_NAME_LABEL = new ScreenContent(2);
    public static final ScreenContent SETTINGS_BUTTON = new ScreenContent(3);
    public static final ScreenContent PLUS_BUTTON = new ScreenContent(4);
    public static final ScreenContent MINUS_BUTTON = new ScreenContent(5);
    public static final ScreenContent LOCATION_ICON = new ScreenContent(6);
    public static final ScreenContent CHAT_ICON = new ScreenContent(7);
    public static final ScreenContent CLOSE_BUTTON = new ScreenContent(8);
    public static final ScreenContent CHANNEL_NUMBER_LABEL = new ScreenContent(9);
    public static final ScreenContent CHANNEL_LABEL = new ScreenContent(10);
    public static final ScreenContent CANCEL_DIALOG = new ScreenContent(11);
    public static final ScreenContent EMAIL_LABEL = new ScreenContent(12);
    public static final ScreenContent HIDE_BUTTON = new ScreenContent(13);
    public static final ScreenContent PROMPT_DIALOG = new ScreenContent(14);
    public static final ScreenContent DRIVER_NOTICE = new ScreenContent(15);
    public static final ScreenContent LETTER_CODE_LABEL = new ScreenContent(16);
    /**
     * Case 17 repeats case 0, so this draws the same icon and label as BACK_BUTTON.
     */
    public static final ScreenContent BACK_BUTTON_ALT = new ScreenContent(17);
    public static final ScreenContent MESSAGE_LABEL = new ScreenContent(18);

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Every branch ends by returning this value, whatever was drawn.
        m2.n_2 unit = m2.n_2.a;
        // p1 must be an H.q_2 and p2 a Number, or these casts throw.
        H.q_2 composer = (H.q_2)p1;
        // (changed & 3) == 2 при пропускаемой перекомпоновке: содержимое не рисуется
        int changed = ((Number)p2).intValue();
        switch (this.caseIndex) {
            case 0:
                // Every case repeats this check. When the low two bits are 2 and composer.F() is
                // true, only composer.U() runs and nothing is drawn.
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    // ── НАЗАД — иконка ─────────────────────────────────
                    E.l0_2.a(a3.d_2.z(), "Назад", null, a0.v_2.c, composer, 3120, 4);
                }
                break;
            case 1:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E.l0_2.a(B2.a.O(), "Прослушать", null, ColorPalette.accentColor, composer, 3120, 4);
                }
                break;
            case 2:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    // The trailing integers of E2_2.b calls differ with which arguments are given.
                    // Plain text uses 6 and 131070, color plus size uses 3462 and 131058, and size
                    // alone uses 3078 and 131062. Keep them in step when changing an argument
                    // list.
                    E2_2.b("Своё имя в эфире", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 3:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    // The settings icon is built once and kept in the static n2.w_2.a_2. Later
                    // calls reuse it and skip building the path.
                    Object settingsIcon = n2.w_2.a_2;
                    if (settingsIcon == null) {
                        g0.c_2 builder = new g0.c_2("Filled.Settings");
                            int fillType = g0.w_2.a;
                            a0.S_2 fill = new a0.S_2(a0.v_2.b);
                            D1.j_2 path = new D1.j_2(16);
                            // Path commands are appended in order to path.j_3. Some are added to
                            // that list directly, so the order of both kinds of call together
                            // makes the outline.
                            path.y(19.14f, 12.94f);
                            path.r(0.04f, -0.3f, 0.06f, -0.61f, 0.06f, -0.94f);
                            path.r(0.0f, -0.32f, -0.02f, -0.64f, -0.07f, -0.94f);
                            path.x(2.03f, -1.58f);
                            path.r(0.18f, -0.14f, 0.23f, -0.41f, 0.12f, -0.61f);
                            path.x(-1.92f, -3.32f);
                            path.r(-0.12f, -0.22f, -0.37f, -0.29f, -0.59f, -0.22f);
                            path.x(-2.39f, 0.96f);
                            path.r(-0.5f, -0.38f, -1.03f, -0.7f, -1.62f, -0.94f);
                            path.w(14.4f, 2.81f);
                            path.r(-0.04f, -0.24f, -0.24f, -0.41f, -0.48f, -0.41f);
                            ((ArrayList) path.j_3).add(new g0.n_2(-3.84f));
                            path.r(-0.24f, 0.0f, -0.43f, 0.17f, -0.47f, 0.41f);
                            path.w(9.25f, 5.35f);
                            ((ArrayList) path.j_3).add(new g0.h_2(8.66f, 5.59f, 8.12f, 5.92f, 7.63f, 6.29f));
                            path.w(5.24f, 5.33f);
                            path.r(-0.22f, -0.08f, -0.47f, 0.0f, -0.59f, 0.22f);
                            path.w(2.74f, 8.87f);
                            ((ArrayList) path.j_3).add(new g0.h_2(2.62f, 9.08f, 2.66f, 9.34f, 2.86f, 9.48f));
                            path.x(2.03f, 1.58f);
                            ((ArrayList) path.j_3).add(new g0.h_2(4.84f, 11.36f, 4.8f, 11.69f, 4.8f, 12.0f));
                            path.C(0.02f, 0.64f, 0.07f, 0.94f);
                            path.x(-2.03f, 1.58f);
                            path.r(-0.18f, 0.14f, -0.23f, 0.41f, -0.12f, 0.61f);
                            path.x(1.92f, 3.32f);
                            path.r(0.12f, 0.22f, 0.37f, 0.29f, 0.59f, 0.22f);
                            path.x(2.39f, -0.96f);
                            path.r(0.5f, 0.38f, 1.03f, 0.7f, 1.62f, 0.94f);
                            path.x(0.36f, 2.54f);
                            path.r(0.05f, 0.24f, 0.24f, 0.41f, 0.48f, 0.41f);
                            ((ArrayList) path.j_3).add(new g0.n_2(3.84f));
                            path.r(0.24f, 0.0f, 0.44f, -0.17f, 0.47f, -0.41f);
                            path.x(0.36f, -2.54f);
                            path.r(0.59f, -0.24f, 1.13f, -0.56f, 1.62f, -0.94f);
                            path.x(2.39f, 0.96f);
                            path.r(0.22f, 0.08f, 0.47f, 0.0f, 0.59f, -0.22f);
                            path.x(1.92f, -3.32f);
                            path.r(0.12f, -0.22f, 0.07f, -0.47f, -0.12f, -0.61f);
                            path.w(19.14f, 12.94f);
                            // path.q() ends the outer outline. The second shape starts at 12,
                            // 15.6, and both share one fill in the g0.c_2.a call.
                            path.q();
                            path.y(12.0f, 15.6f);
                            path.r(-1.98f, 0.0f, -3.6f, -1.62f, -3.6f, -3.6f);
                            path.C(1.62f, -3.6f, 3.6f, -3.6f);
                            path.C(3.6f, 1.62f, 3.6f, 3.6f);
                            ((ArrayList) path.j_3).add(new g0.l_2());
                            path.q();
                            g0.c_2.a(builder, (ArrayList) path.j_3, fill);

                        settingsIcon = builder.b();
                        // The cache is set only after builder.b() returns. If building fails, the
                        // field stays null and the next draw tries again.
                        n2.w_2.a_2 = (g0.d_2) settingsIcon;
                    }
                    E.l0_2.a((g0.d_2) settingsIcon, "Настройки", null, a0.v_2.c, composer, 3120, 4);
                }
                break;
            case 4:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    // Cases 4 and 5 differ only in the glyph, so keep their other arguments
                    // identical.
                    E2_2.b("+", null, a0.v_2.c, N1.a.A(24), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
                }
                break;
            case 5:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    // ── + / − БУКВЫ — текст ───────────────────────────────
                    E2_2.b("−", null, a0.v_2.c, N1.a.A(24), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
                }
                break;
            case 6:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    // This uses the same build-once cache as the settings icon, held in
                    // j0.c_2.a_2.
                    Object locationIcon = j0.c_2.a_2;
                    if (locationIcon == null) {
                        g0.c_2 builder2 = new g0.c_2("Filled.LocationOn");
                            int fillType2 = g0.w_2.a;
                            a0.S_2 fill2 = new a0.S_2(a0.v_2.b);
                            D1.j_2 path2 = new D1.j_2(16);
                            path2.y(12f, 2f);
                            ((ArrayList) path2.j_3).add(new g0.h_2(8.13f, 2f, 5f, 5.13f, 5f, 9f));
                            path2.r(0f, 5.25f, 7f, 13f, 7f, 13f);
                            path2.C(7f, -7.75f, 7f, -13f);
                            path2.r(0f, -3.87f, -3.13f, -7f, -7f, -7f);
                            path2.q();
                            path2.y(12f, 11.5f);
                            path2.r(-1.38f, 0f, -2.5f, -1.12f, -2.5f, -2.5f);
                            path2.C(1.12f, -2.5f, 2.5f, -2.5f);
                            path2.C(2.5f, 1.12f, 2.5f, 2.5f);
                            path2.C(-1.12f, 2.5f, -2.5f, 2.5f);
                            path2.q();
                            g0.c_2.a(builder2, (ArrayList) path2.j_3, fill2);

                        locationIcon = builder2.b();
                        j0.c_2.a_2 = (g0.d_2) locationIcon;
                    }
                    E.l0_2.a((g0.d_2) locationIcon, "Где я", null, a0.v_2.c, composer, 3120, 4);
                }
                break;
            case 7:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    // Case 7 passes 0L for color but a size of 22, so it needs 3078 and 131062
                    // rather than the plain-text pair.
                    E2_2.b("\uD83D\uDCAC", null, 0L, N1.a.A(22), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
                }
                break;
            case 8:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E.l0_2.a(a3.l_2.r(), "Закрыть", null, ColorPalette.errorColor, composer, 3120, 4);
                }
                break;
            case 9:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b("Номер канала", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 10:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b("Канал", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 11:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b("Отменить просьбу?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 12:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b("Электронная почта", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 13:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E.l0_2.a(a3.l_2.r(), "Скрыть", null, AppUtil.colorTextSecondary, composer, 3120, 4);
                }
                break;
            case 14:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b("\uD83D\uDD0B Попросить прикурить?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 15:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b(
                            "Водители рядом с SuperMap получат уведомление и увидят вас "
                                    + "на карте. Просьба провисит час, снимите её, когда помогут.",
                            null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 16:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b("Код из письма", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 17:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E.l0_2.a(a3.d_2.z(), "Назад", null, a0.v_2.c, composer, 3120, 4);
                }
                break;
            // Reached by 18 (MESSAGE_LABEL) and by any index no case names, negatives included.
            default:
                if ((changed & 3) == 2 && composer.F()) {
                    composer.U();
                } else {
                    E2_2.b("Сообщение", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
        }
        return unit;
    }
}
