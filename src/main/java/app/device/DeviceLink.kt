/*
 * Sends diagnostic requests through an IsoTpEndpoint and waits for their responses, running each
 * exchange on one dedicated link thread through withContext. The public send methods choose a head
 * and tail id pair and flags, then funnel into sendRaw or sendCommandTimed, which hand the work to
 * ResponseAwaiter and turn a null result into IsoTimeoutException. requestId and ready act as
 * session state: requests to 1952 go through openSession first unless it is already open, and
 * leaving 1952 for another head runs the link reset first. Construction registers this link on the
 * owner and queues a priority job on the link thread.
 */
package app.device

import app.background.BackgroundCoroutine
import app.config.ConfigStore
import app.threading.SingleThreadFactory
import ecu.SessionTask
import com.pelderex.vespadiag.ui.ActMain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.locks.ReentrantLock

class DeviceLink(
    @JvmField
    val owner: IsoTpEndpoint,
    @JvmField var activity: ActMain?
) {
    /**
     * Backed by a single thread from SingleThreadFactory, so the awaiter, session task and reset
     * all execute on that one thread.
     */
    val dispatcher = Executors.newSingleThreadExecutor(SingleThreadFactory()).asCoroutineDispatcher()

    val dispatchScope:CoroutineScope =
        CoroutineScope(dispatcher)

    @JvmField
    val signal: Semaphore =
        Semaphore(0)

    @JvmField
    val lock:ReentrantLock =
        ReentrantLock()

    @JvmField
    val pending =
        ArrayList<ReceivedFrame>()

    val queue :Mutex =
        Mutex()

    // The request id of the last exchange.
    @JvmField var requestId =0
    @JvmField
    var lastTime = 0L
    @JvmField
    var ready = 0
    @JvmField
    var connected = false
    // Connection state from the endpoint: 0 closed, 1 connecting, 2 open, 3 closing.
    @JvmField
    var state =0

    /**
     * Volatile, so a write on one thread is visible to readers on other threads without taking
     * lock.
     */
    @Volatile
    @JvmField
    var stateChanged = false

    init {
        owner.link = this
        // Launched in the constructor, so this job is queued on the link thread ahead of any
        // exchange started after construction.
        dispatchScope.launch(block = ThreadPriorityJob(2, null, 6) as suspend CoroutineScope.() -> Unit)
    }


    suspend fun  send(payload: ByteArray, timeout:Long): ReceivedFrame {
        return sendCommand(2032, 2033, payload, timeout)
    }

    suspend fun  sendRaw(head:Int, tail:Int, payload: ByteArray, broadcast:Boolean, checkRejected:Boolean,timeout:Long): ReceivedFrame {

        // When the last request went to 1952 and the target head differs, the link reset runs first
        // on the link thread.
        if(requestId == 1952 && head != 1952){
            disconnect()
        }

        val resp = withContext(
            dispatcher,
            ResponseAwaiter(this,timeout,head,tail,payload,broadcast,true,checkRejected,null)
                as suspend CoroutineScope.() -> Any?
        ) as ReceivedFrame?
        if (resp == null) throw IsoTimeoutException("Command ${ConfigStore.formatCommand(payload, head)} timeout")
        // A null resp has already thrown above, so resp is non-null here.
        val data = resp.data

        // Runs only when checkRejected is set; a first byte of 0x7F counts as a rejection, and
        // data[2] is also read, so a rejected response needs at least three bytes.
        if (checkRejected && data[0] == 0x7F.toByte()) {
            val message = "Command ${ConfigStore.formatCommand(payload, head)} rejected"
            val rejectCode = data[2]
            throw RejectedException(message)
        }
        return resp
    }


    suspend fun  sendQuery(payload: ByteArray, timeout:Long): ReceivedFrame{
        // Uses head 2015 with tail 0 and broadcast true, and never checks for rejection.
        return sendRaw(2015, 0, payload, true, false, timeout)
    }

    suspend fun  sendChecked(payload: ByteArray, timeout:Long): ReceivedFrame{
        // The session opener runs first unless the last request went to 1952 and ready is nonzero.
        if(requestId != 1952 || ready==0){
            openSession(null)
        }
        return sendStatus(payload,timeout)
    }

    suspend fun sendStatus(payload: ByteArray, timeout: Long): ReceivedFrame{
        return sendWithDefaults(this, 1952, 1960,payload,timeout, 0x08)
    }

    suspend fun sendCommand(head:Int, tail:Int, payload: ByteArray, timeout:Long): ReceivedFrame{
        // The !! holds because throwOnTimeout is true, so sendCommandTimed throws on a null
        // response instead of returning it.
        return sendCommandTimed(head, tail, payload, timeout,true)!!
    }
    suspend fun sendCommandTimed(head:Int, tail:Int, payload: ByteArray, timeout:Long, throwOnTimeout:Boolean): ReceivedFrame?{
        // Every timed command first runs the link reset, whatever head it targets.
        disconnect()
        val resp = withContext(
            dispatcher,
            ResponseAwaiter(this,timeout,head,tail,payload,false,false,false,null)
                as suspend CoroutineScope.() -> Any?
        ) as ReceivedFrame?

        if (throwOnTimeout && resp == null) throw IsoTimeoutException("Command ${ConfigStore.formatCommand(payload, head)} timeout")
        return resp
    }


    /**
     * Opens the diagnostic session on 1952 through the session task, on the link thread; a null
     * or false cancelled lets it try all its attempts.
     */
    suspend fun openSession(cancelled: (() -> Boolean)?) {
        // SessionTask receives 3 as its first argument along with the cancel check and this link.
        withContext(dispatcher, SessionTask(3, cancelled, this))
    }

    /**
     * The link reset (ready 0, not connected), run on the link thread.
     */
    suspend fun disconnect() {
        withContext(dispatcher, BackgroundCoroutine(this, null, 6) as suspend CoroutineScope.() -> Any?)
    }

    companion object{

        suspend fun sendWithDefaults(deviceLink: DeviceLink, head:Int, tail:Int , payload: ByteArray, timeout:Long, flags:Int):ReceivedFrame {
            // Rejection is checked only when bit 16 of flags is clear; for example, sendStatus
            // passes 0x08, 0x08 and 16 gives 0, so checkRejected is true. Broadcast is always
            // false here.
            return deviceLink.sendRaw(head, tail, payload, false, (flags and 16) == 0, timeout)
        }

        suspend fun sendOnce(deviceLink: DeviceLink, payload: ByteArray, timeout: Long):ReceivedFrame? {
            // throwOnTimeout is false, so a timeout returns null instead of throwing.
            return deviceLink.sendCommandTimed(518065179, 518065178, payload, timeout,false)
        }
    }

}
