/*
 * Runs one suspending action against a w_2 store, chosen by kind. Kind 0 casts value to i and
 * branches on the request subtype and on the state read from store.e.G(). Any other kind casts
 * value to oc.h_2, and the store then receives a g_2 built from the current state, unless that
 * state is a_2. After that, a new oc.o_2 is passed to store.e.b.
 */
package z0

class k_2(private val store: w_2, private val kind: Int, private val value: Any?) {

    suspend fun invoke() {
        if (kind == 0) {
            handleRequest(value as i)
        } else {
            collectInto(value as oc.h_2)
        }
    }

    private suspend fun handleRequest(request: i) {
        when (request) {
            is g_2 -> {
                val x = store.e.G() as x_2
                when (x) {
                    is a_2 -> {
                        // nothing
                    }
                    is f_2 -> {
                        // This is an identity check, so store.e() runs only when the state is the
                        // very object carried by the request.
                        if (x === request.a) {
                            store.e()
                        }
                    }
                    y_2.a -> {
                        store.e()
                    }
                    is e_2 -> {
                        throw IllegalStateException("Can't read in final state.")
                    }
                }
            }
            is h_2 -> {
                w_2.a(store, request)
            }
        }
    }

    private suspend fun collectInto(collector: oc.h_2) {
        val x = store.e.G() as x_2
        if (x !is a_2) {
            store.g.v(g_2(x))
        }
        val p = androidx.lifecycle.p_2(x, null, 16)
        val job = e3.g_2(collector, 1)
        val recovery = p9.n_2(0)
        store.e.b(oc.o_2(recovery, job, p))
    }
}
