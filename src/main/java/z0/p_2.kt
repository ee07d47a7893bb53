/*
 * Runs a transform on c.z between handle.d() and handle.e(null), and the finally block makes sure
 * e is called even when the check or the transform throws.
 */
package z0

class p_2(val a: tc.a_2, val b: p9.n_2, val c: p9.q_2, val d: w_2) {

    suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        val handle = a as tc.c_2
        handle.d()
        try {
            if (b.z) {
                throw IllegalStateException("InitializerApi.updateData should not be called after initialization is complete.")
            }
            val result = transform(c.z)
            // This compares with equals, so an equal result skips d.j and the store, and c.z is
            // returned either way.
            if (result != c.z) {
                d.j(result)
                c.z = result
            }
            return c.z
        } finally {
            handle.e(null)
        }
    }
}
