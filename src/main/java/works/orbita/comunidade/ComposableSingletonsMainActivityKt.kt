package works.orbita.comunidade

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared Compose lambda singletons for MainActivity.kt.
 */
object `ComposableSingletons$MainActivityKt` {

    /**
     * The first argument is the group key that composition uses to tell this lambda's content
     * apart from other groups. It should stay unique here and unchanged; a new key makes existing
     * state remembered inside the lambda start over. The false flag turns off the lambda's own
     * invalidation tracking, so the block is fixed for the life of the process. The Int parameter
     * carries Compose's changed-bit flags.
     */
    internal val lambda_1 = composableLambdaInstance(-567946513, false, `ComposableSingletons$MainActivityKt$1`) as (Composer, Int) -> Unit

    /**
     * The RowScope receiver means this content can only be passed to a row-scoped slot. Only arity
     * is checked when the cast runs; a receiver of the wrong type fails at call time, not here.
     */
    internal val lambda_2 = composableLambdaInstance(1459224628, false, `ComposableSingletons$MainActivityKt$12`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_3 = composableLambdaInstance(-1904038577, false, `ComposableSingletons$MainActivityKt$23`) as (Composer, Int) -> Unit

    internal val lambda_4 = composableLambdaInstance(-1198606621, false, `ComposableSingletons$MainActivityKt$34`) as (Composer, Int) -> Unit

    internal val lambda_5 = composableLambdaInstance(-780581923, false, `ComposableSingletons$MainActivityKt$36`) as (Composer, Int) -> Unit

    internal val lambda_6 = composableLambdaInstance(315270796, false, `ComposableSingletons$MainActivityKt$37`) as (Composer, Int) -> Unit

    internal val lambda_7 = composableLambdaInstance(-343795285, false, `ComposableSingletons$MainActivityKt$38`) as (Composer, Int) -> Unit

    internal val lambda_8 = composableLambdaInstance(-797439110, false, `ComposableSingletons$MainActivityKt$39`) as (Composer, Int) -> Unit

    internal val lambda_9 = composableLambdaInstance(-1704849409, false, `ComposableSingletons$MainActivityKt$40`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_10 = composableLambdaInstance(955568552, false, `ComposableSingletons$MainActivityKt$2`) as (RowScope, Composer, Int) -> Unit

    /**
     * This takes a LazyItemScope, so it is meant for an item slot of a lazy list and cannot stand
     * in for plain (Composer, Int) content.
     */
    internal val lambda_11 = composableLambdaInstance(-619636320, false, `ComposableSingletons$MainActivityKt$3`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_12 = composableLambdaInstance(-1040151159, false, `ComposableSingletons$MainActivityKt$4`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_13 = composableLambdaInstance(-1706439555, false, `ComposableSingletons$MainActivityKt$5`) as (Composer, Int) -> Unit

    internal val lambda_14 = composableLambdaInstance(-963016652, false, `ComposableSingletons$MainActivityKt$6`) as (Composer, Int) -> Unit

    internal val lambda_15 = composableLambdaInstance(-1053203322, false, `ComposableSingletons$MainActivityKt$7`) as (Composer, Int) -> Unit

    internal val lambda_16 = composableLambdaInstance(953212812, false, `ComposableSingletons$MainActivityKt$8`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_17 = composableLambdaInstance(1814533084, false, `ComposableSingletons$MainActivityKt$9`) as (Composer, Int) -> Unit

    internal val lambda_18 = composableLambdaInstance(1045333509, false, `ComposableSingletons$MainActivityKt$10`) as (Composer, Int) -> Unit

    internal val lambda_19 = composableLambdaInstance(941726951, false, `ComposableSingletons$MainActivityKt$11`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_20 = composableLambdaInstance(739365571, false, `ComposableSingletons$MainActivityKt$13`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_21 = composableLambdaInstance(-143826711, false, `ComposableSingletons$MainActivityKt$14`) as (Composer, Int) -> Unit

    internal val lambda_22 = composableLambdaInstance(1346563762, false, `ComposableSingletons$MainActivityKt$15`) as (Composer, Int) -> Unit

    internal val lambda_23 = composableLambdaInstance(325722067, false, `ComposableSingletons$MainActivityKt$16`) as (Composer, Int) -> Unit

    internal val lambda_24 = composableLambdaInstance(1790560714, false, `ComposableSingletons$MainActivityKt$17`) as (Composer, Int) -> Unit

    internal val lambda_25 = composableLambdaInstance(-1032127989, false, `ComposableSingletons$MainActivityKt$18`) as (Composer, Int) -> Unit

    internal val lambda_26 = composableLambdaInstance(-1984139657, false, `ComposableSingletons$MainActivityKt$19`) as (Composer, Int) -> Unit

    internal val lambda_27 = composableLambdaInstance(-2142290822, false, `ComposableSingletons$MainActivityKt$20`) as (Composer, Int) -> Unit

    internal val lambda_28 = composableLambdaInstance(-216437274, false, `ComposableSingletons$MainActivityKt$21`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_29 = composableLambdaInstance(-421305877, false, `ComposableSingletons$MainActivityKt$22`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_30 = composableLambdaInstance(-1075374520, false, `ComposableSingletons$MainActivityKt$24`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_31 = composableLambdaInstance(-429157746, false, `ComposableSingletons$MainActivityKt$25`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_32 = composableLambdaInstance(598198691, false, `ComposableSingletons$MainActivityKt$26`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_33 = composableLambdaInstance(-1217545163, false, `ComposableSingletons$MainActivityKt$27`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_34 = composableLambdaInstance(-651689526, false, `ComposableSingletons$MainActivityKt$28`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_35 = composableLambdaInstance(475969781, false, `ComposableSingletons$MainActivityKt$29`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_36 = composableLambdaInstance(788687126, false, `ComposableSingletons$MainActivityKt$30`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_37 = composableLambdaInstance(-2054943374, false, `ComposableSingletons$MainActivityKt$31`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_38 = composableLambdaInstance(-347427826, false, `ComposableSingletons$MainActivityKt$32`) as (LazyItemScope, Composer, Int) -> Unit

    internal val lambda_39 = composableLambdaInstance(-2048040925, false, `ComposableSingletons$MainActivityKt$33`) as (RowScope, Composer, Int) -> Unit

    internal val lambda_40 = composableLambdaInstance(-2104452827, false, `ComposableSingletons$MainActivityKt$35`) as (RowScope, Composer, Int) -> Unit
}
