/*
 * Draws one fixed icon or text label chosen by caseIndex, as a callable taking a Composer and an
 * integer of change flags. Nineteen shared instances, indices 0 to 18, are created as public
 * constants. Each invoke first checks the flags and the composer's skipping state. If it may skip,
 * it calls skipToGroupEnd; otherwise it emits exactly one ExplicitComposables.Icon or
 * ExplicitComposables.Text call with hard-coded strings and colors. The only state is the
 * immutable index, so an instance draws the same element on every call.
 */
package app.core;

import androidx.compose.runtime.Composer;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ArrowBackKt;
import androidx.compose.material.icons.filled.CloseKt;
import androidx.compose.material.icons.filled.LocationOnKt;
import androidx.compose.material.icons.filled.PlayArrowKt;
import androidx.compose.material.icons.filled.SettingsKt;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.unit.TextUnitKt;

import java.util.ArrayList;

public final class ScreenContent implements kotlin.jvm.functions.Function2 {
    /**
     * Fixed at construction and never changed; it alone decides which branch of invoke runs.
     */
    public final int caseIndex;

    /**
     * Any int is accepted: 0 to 17 have their own case, and every other value, including
     * negatives, renders the default text.
     */
    public ScreenContent(int i) {
        this.caseIndex = i;
    }

    /**
     * Each index from 0 to 18 appears in exactly one constant, so the constant name and its case
     * number match one to one.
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
     * Draws the same arrow icon, string and white color as BACK_BUTTON, since case 17 repeats
     * every argument of case 0.
     */
    public static final ScreenContent BACK_BUTTON_ALT = new ScreenContent(17);
    /**
     * Index 18 has no case of its own and is reached through the default branch.
     */
    public static final ScreenContent MESSAGE_LABEL = new ScreenContent(18);

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Every branch returns this same Unit value; the drawing is only a side effect on the
        // composer.
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        // p1 must be a Composer and p2 a Number, or these casts throw.
        Composer composer = (Composer) p1;
        // (changed & 3) == 2 при пропускаемой перекомпоновке: содержимое не рисуется
        int changed = ((Number)p2).intValue();
        // One branch runs per call, and each ends in break, so no case falls through into the next
        // one's drawing.
        switch (this.caseIndex) {
            case 0:
                // Every case repeats this check. When the low two bits are 2 and composer.getSkipping() is
                // true, only composer.skipToGroupEnd() runs and nothing is drawn.
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    // Skipping leaves the content emitted by an earlier composition of this group
                    // in place rather than clearing it.
                    composer.skipToGroupEnd();
                } else {
                    // ── НАЗАД — иконка ─────────────────────────────────
                    ExplicitComposables.Icon(ArrowBackKt.getArrowBack(Icons.Filled.INSTANCE), "Назад", null, ColorKt.Color(0xFFFFFFFF), composer, 3120, 4);
                }
                break;
            case 1:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Unlike the white icons, this tint comes from ColorPalette.accentColor(),
                    // called each time the icon is drawn.
                    ExplicitComposables.Icon(PlayArrowKt.getPlayArrow(Icons.Filled.INSTANCE), "Прослушать", null, ColorPalette.accentColor(), composer, 3120, 4);
                }
                break;
            case 2:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The trailing integers of ExplicitComposables.Text calls differ with which arguments are given.
                    // Plain text uses 6 and 131070, color plus size uses 3462 and 131058, and size
                    // alone uses 3078 and 131062. Keep them in step when changing an argument
                    // list.
                    ExplicitComposables.Text("Своё имя в эфире", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 3:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Uses the same fixed white color as the icons of cases 0, 6 and 17.
                    ExplicitComposables.Icon(SettingsKt.getSettings(Icons.Filled.INSTANCE), "Настройки", null, ColorKt.Color(0xFFFFFFFF), composer, 3120, 4);
                }
                break;
            case 4:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Only the glyph distinguishes this from case 5; both pass an explicit white
                    // color and a 24 sp size.
                    ExplicitComposables.Text("+", null, ColorKt.Color(0xFFFFFFFF), TextUnitKt.getSp(24), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
                }
                break;
            case 5:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // ── + / − БУКВЫ — текст ───────────────────────────────
                    ExplicitComposables.Text("−", null, ColorKt.Color(0xFFFFFFFF), TextUnitKt.getSp(24), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3462, 0, 131058);
                }
                break;
            case 6:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ExplicitComposables.Icon(LocationOnKt.getLocationOn(Icons.Filled.INSTANCE), "Где я", null, ColorKt.Color(0xFFFFFFFF), composer, 3120, 4);
                }
                break;
            case 7:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The one text case that sets a size, 22 sp, while leaving color as 0L; cases
                    // 4 and 5 set both.
                    ExplicitComposables.Text("\uD83D\uDCAC", null, 0L, TextUnitKt.getSp(22), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
                }
                break;
            case 8:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Same close icon as case 13, but tinted with ColorPalette.errorColor() and
                    // given a different string.
                    ExplicitComposables.Icon(CloseKt.getClose(Icons.Filled.INSTANCE), "Закрыть", null, ColorPalette.errorColor(), composer, 3120, 4);
                }
                break;
            case 9:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Cases 9 to 12, 16 and the default all use the plain-text argument pattern
                    // and differ only in the string.
                    ExplicitComposables.Text("Номер канала", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 10:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ExplicitComposables.Text("Канал", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 11:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ExplicitComposables.Text("Отменить просьбу?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 12:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ExplicitComposables.Text("Электронная почта", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 13:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The tint comes from AppUtil.colorTextSecondary(), not from ColorPalette as
                    // in cases 1 and 8.
                    ExplicitComposables.Icon(CloseKt.getClose(Icons.Filled.INSTANCE), "Скрыть", null, AppUtil.colorTextSecondary(), composer, 3120, 4);
                }
                break;
            case 14:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The escaped prefix belongs to the same literal, so it is rendered inline in
                    // front of the words.
                    ExplicitComposables.Text("\uD83D\uDD0B Попросить прикурить?", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 15:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The two literals are joined into one string at compile time; the space
                    // ending the first part is the only separator between them.
                    ExplicitComposables.Text(
                            "Водители рядом с SuperMap получат уведомление и увидят вас "
                                    + "на карте. Просьба провисит час, снимите её, когда помогут.",
                            null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 16:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ExplicitComposables.Text("Код из письма", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
            case 17:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    ExplicitComposables.Icon(ArrowBackKt.getArrowBack(Icons.Filled.INSTANCE), "Назад", null, ColorKt.Color(0xFFFFFFFF), composer, 3120, 4);
                }
                break;
            default:
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // Also drawn for any caseIndex outside 0 to 17, not only for MESSAGE_LABEL.
                    ExplicitComposables.Text("Сообщение", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070);
                }
                break;
        }
        // Reached after every branch, including the skipped ones.
        return unit;
    }
}
