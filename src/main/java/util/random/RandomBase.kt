/*
 * Both nextInt calls go straight to the subclass's impl, so seeding, thread use and the bound
 * check on until all follow that Random.
 */
package util.random

import java.util.Random

/**
 * A RandomSource that draws from a java.util.Random the subclass supplies.
 */
abstract class RandomBase : RandomSource() {

    abstract val impl: Random

    override fun nextInt(): Int = impl.nextInt()

    override fun nextInt(until: Int): Int = impl.nextInt(until)
}
