/*
 * Supplies fixed text labels for Compose button content slots. Each ButtonRenderer is a
 * three-argument function taking a RowScope, the current Composer and an Int, so it can be passed
 * wherever a slot lambda of that shape is expected. The constructor's variant number selects one
 * of twenty-nine when branches on every call. Each branch either skips its group or emits a single
 * Text call with a literal label and a mostly fixed argument list. The companion object builds one
 * shared instance per variant, and since the only state is the immutable variant, the same object
 * can be invoked on every recomposition.
 */
package app.core

import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.Composer as ComposerScope
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.RowScope

/**
 * The RowScope receiver is never read inside invoke; it is there only to match the slot's function
 * type. The variant is read on each invoke, not resolved at construction. Any value outside 0 to
 * 27, including negatives, lands in the else branch.
 */
class ButtonRenderer(private val variant: Int) :
    Function3<RowScope, ComposerScope, Int, Unit> {

    /**
     * Produces no value and works only through calls on earlyRef. Of earlyInt, only the two bits
     * under the mask 0x11 are examined, and only in the skip test that opens every branch.
     */
    override fun invoke(scopeRef: RowScope, earlyRef: ComposerScope, earlyInt: Int) {
        // Every branch repeats the same skip test before its own Text call rather than sharing one
        // test above the when. A change to the skip rule therefore has to be made in all
        // twenty-nine branches alike, or some labels will skip differently from others.
        when (variant) {
            0 -> {
                // Worked cases: with earlyInt = 0x10 the masked value is 0x10, so when the
                // composer also reports skipping, skipToGroupEnd keeps the Text emitted earlier
                // and nothing new is emitted. With earlyInt = 0x11 or 0x00, the masked value is
                // 0x11 or 0x00, so the test fails whatever skipping says, and Text runs again.
                // earlyRef is also handed to Text as its composer argument, so the label is
                // emitted into the same composition.
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Разрешить геопозицию",
                    null,
                    0L,
                    17.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }

            // Same arguments as variant 0 except 16.sp, so the numbers stay 3078 and
            // 0x1FFF6.
            1 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Снять отметку",
                    null,
                    0L,
                    16.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }

            // Variants 2 and 3 are a pair of labels beginning with ✓ and ✕. Both are at 16.sp and
            // use the same trailing integers as variant 1.
            2 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "✓ Ещё есть",
                    null,
                    0L,
                    16.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }

            3 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "✕ Уже нет",
                    null,
                    0L,
                    16.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }

            // Variants 4 and 5 pass 0L in the fourth position, where the sized variants pass an sp
            // value. They use the 6 and 0x1FFFE pair, the same pair the short all-default calls
            // such as variant 8 use, rather than the 3078 pair that goes with a size.
            4 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Разрешить показ поверх других приложений",
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    6,
                    0,
                    0x1FFFE
                )
            }

            5 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Не ограничивать SuperMap",
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    6,
                    0,
                    0x1FFFE
                )
            }

            6 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Выключить SuperMap",
                    null,
                    0L,
                    16.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }

            7 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Войти: почта или Google",
                    null,
                    0L,
                    16.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }

            // This one-line form is the same call as the expanded branches, with every optional
            // argument left at its zero or null value. In this file that shape always goes with
            // the trailing 6 and 0x1FFFE.
            8 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Сохранить", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            // Variant 9 is the only branch whose third argument comes from
            // ColorPalette.errorColor. With it the trailing integers are 390 and 0x1FFFA, the same
            // pair used by variants 18, 22 and 24, which pass Color.Unspecified in that slot
            // instead.
            9 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Выйти из аккаунта на этом телефоне",
                    null,
                    ColorPalette.errorColor,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    390,
                    0,
                    0x1FFFA
                )
            }

            10 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Обновить", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            11 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Позже", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            // Variant 12 sets two arguments: the third, to Color.Unspecified, and the size, to
            // 14.sp. It is the only branch using 3462 and 0x1FFF2. Across this file each argument
            // shape keeps its own fixed pair of trailing integers. Editing the arguments here
            // therefore means taking the pair from a branch with the matching shape.
            12 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Включены фиктивные координаты — отметки отключены",
                    null,
                    Color.Unspecified,
                    14.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3462,
                    0,
                    0x1FFF2
                )
            }

            13 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Разрешить", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            // Variant 14 is the only branch that sets a font weight, FontWeight.Bold in the sixth
            // position, together with 17.sp. That shape goes with 199686 and 0x1FFD6, unlike
            // variant 0, which also uses 17.sp but leaves the weight null.
            14 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "G   Войти через Google",
                    null,
                    0L,
                    17.sp,
                    null,
                    FontWeight.Bold,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    199686,
                    0,
                    0x1FFD6
                )
            }

            15 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Включить", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            // Variants 16 and 26 emit the identical "Отмена" label with identical arguments, so
            // they render the same. They differ only in which companion field refers to them.
            16 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Отмена", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            17 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Мне помогли", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            // Variants 18 and 19 show the same "Отменить" string but with different argument
            // shapes. Variant 18 passes Color.Unspecified with 390 and 0x1FFFA, while 19 is the
            // all-default call with 6 and 0x1FFFE.
            18 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Отменить",
                    null,
                    Color.Unspecified,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    390,
                    0,
                    0x1FFFA
                )
            }

            19 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Отменить", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            20 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Нет", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            21 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Навигатор", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            22 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Не смогу",
                    null,
                    Color.Unspecified,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    390,
                    0,
                    0x1FFFA
                )
            }

            23 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "🚗 Помогу", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            24 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "На карте",
                    null,
                    Color.Unspecified,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    390,
                    0,
                    0x1FFFA
                )
            }

            25 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Попросить", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            26 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Отмена", null, 0L, 0L, null, null, null, 0L, null, null,
                    0L, 0, false, 0, 0, null, null, earlyRef, 6, 0, 0x1FFFE
                )
            }

            27 -> {
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Получить код",
                    null,
                    0L,
                    16.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }

            else -> {
                // Reached by variant 28, which loginButton uses, and by any other value not listed
                // above. A new label added as a numbered branch must take a number other than 28,
                // or loginButton would silently switch to the new text.
                if ((earlyInt and 0x11) == 0x10 && earlyRef.skipping) earlyRef.skipToGroupEnd()
                else Text(
                    "Войти",
                    null,
                    0L,
                    16.sp,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    earlyRef,
                    3078,
                    0,
                    0x1FFF6
                )
            }
        }
    }

    /**
     * Holds one instance per variant, created once when the companion is first accessed. Variants
     * 0 through 28 are each used exactly once. The number passed in, not the field name, decides
     * which label an instance shows.
     */
    companion object {
        val allowGeoButton           = ButtonRenderer(0)
        val removeMarkButton         = ButtonRenderer(1)
        val stillExistsButton        = ButtonRenderer(2)
        val goneButton               = ButtonRenderer(3)
        val allowOverlayButton       = ButtonRenderer(4)
        val noRestrictButton         = ButtonRenderer(5)
        val disableSuperMapButton    = ButtonRenderer(6)
        val emailOrGoogleLoginButton = ButtonRenderer(7)
        val saveButton               = ButtonRenderer(8)
        val exitAccountButton        = ButtonRenderer(9)
        val updateButton             = ButtonRenderer(10)
        val laterButton              = ButtonRenderer(11)
        /**
         * Points at variant 12, the smallest explicitly sized label here (14.sp) and the only one
         * combining a size with an explicit color argument.
         */
        val bannerCoordsButton       = ButtonRenderer(12)
        val allowButton              = ButtonRenderer(13)
        val googleLoginButton        = ButtonRenderer(14)
        val enableButton             = ButtonRenderer(15)
        val cancelButton             = ButtonRenderer(16)
        val helpedButton             = ButtonRenderer(17)
        val cancelOutlinedButton     = ButtonRenderer(18)
        val cancelTextButton         = ButtonRenderer(19)
        val noButton                 = ButtonRenderer(20)
        val navigatorButton          = ButtonRenderer(21)
        val cannotButton             = ButtonRenderer(22)
        val helpCarButton            = ButtonRenderer(23)
        val onCardButton             = ButtonRenderer(24)
        val askButton                = ButtonRenderer(25)
        val cancelDialogButton       = ButtonRenderer(26)
        val getCodeButton            = ButtonRenderer(27)
        val loginButton              = ButtonRenderer(28)
    }
}
