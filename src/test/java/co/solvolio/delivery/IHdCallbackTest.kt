/*
 * Checks the callback stub across a binder under Robolectric: a call made through a proxy reaches
 * the stub's onResult, a local binder yields the stub itself, and a parcel with another interface
 * token never reaches onResult. JUnit builds a new instance for each test, so received starts
 * empty every time.
 */
package co.solvolio.delivery

import android.os.Binder
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IHdCallbackTest {
    /**
     * Every result the stub's onResult got, in order of arrival.
     */
    private val received = mutableListOf<String?>()
    private val stub = object : IHdCallback.Stub() {
        override fun onResult(result: String?) { received += result }
    }

    /* A binder of another process: it only hands the transaction on to the stub. */
    private val foreign = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int) =
            stub.transact(code, data, reply, flags)
    }

    @Test
    fun resultCrossesTheBinderToTheStub() {
        // The foreign binder has no local interface attached, so asInterface wraps it in a proxy
        // that parcels the call and transacts.
        val remote = IHdCallback.Stub.asInterface(foreign)
        assertNotSame(stub, remote)
        assertSame(foreign, remote.asBinder())
        remote.onResult("delivered")
        assertEquals(listOf("delivered"), received)
    }

    @Test
    fun localBinderGivesTheStubItself() {
        // The stub carries itself as its local interface, so no proxy is made and calls stay
        // in-process.
        assertSame(stub, IHdCallback.Stub.asInterface(stub))
    }

    @Test
    fun transactionWithAnotherInterfaceTokenIsRefused() {
        val data = Parcel.obtain()
        data.writeInterfaceToken("some.other.IInterface")
        data.writeString("forged")
        val reply = Parcel.obtain()
        stub.transact(IHdCallback.Stub.TRANSACTION_onResult, data, reply, 0)
        // The binder hands the stub's refusal back to the caller in the reply.
        assertThrows(SecurityException::class.java) { reply.readException() }
        data.recycle(); reply.recycle()
        // The token check fails before the string is read, so onResult never ran and nothing was
        // recorded.
        assertEquals(emptyList<String>(), received)
    }
}
