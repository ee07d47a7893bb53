/*
 * Its suspending invoke only throws a NullPointerException.
 */
package z0

class c_2 {
    suspend fun invoke() {
        throw NullPointerException()
    }
}
