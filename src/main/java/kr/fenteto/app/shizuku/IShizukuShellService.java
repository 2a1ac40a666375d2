/*
 * Written by hand in the form that the aidl tool generates, because this build has no aidl step.
 * The interface it implements, in aidl:
 *   interface IShizukuShellService {
 *       String readDumpsysMeminfo();
 *       int runKillCommand(String packageName, boolean forceStop);
 *   }
 */
package kr.fenteto.app.shizuku;

/**
 * Binder contract with two calls: the meminfo text, and a kill command that returns an int code. A
 * caller in another process gets a Proxy from Stub.asInterface, while the serving side extends
 * Stub and implements both methods.
 */
public interface IShizukuShellService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements kr.fenteto.app.shizuku.IShizukuShellService
  {
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR, so that queryLocalInterface in asInterface can
      // hand back this object when the caller shares its process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an kr.fenteto.app.shizuku.IShizukuShellService interface,
     * generating a proxy if needed.
     */
    public static kr.fenteto.app.shizuku.IShizukuShellService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // In the same process this yields the Stub itself, and calls then skip parceling. Otherwise
      // it is null and a Proxy wraps the remote binder.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof kr.fenteto.app.shizuku.IShizukuShellService))) {
        return ((kr.fenteto.app.shizuku.IShizukuShellService)iin);
      }
      return new kr.fenteto.app.shizuku.IShizukuShellService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only the call codes in this range carry the interface token. System codes such as
      // INTERFACE_TRANSACTION are sent without it, so checking them would fail.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers a descriptor query with the interface name before any call dispatch.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
      }
      switch (code)
      {
        case TRANSACTION_readDumpsysMeminfo:
        {
          java.lang.String _result = this.readDumpsysMeminfo();
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_runKillCommand:
        {
          // Arguments are read in the order the Proxy writes them: the package string, then
          // forceStop as an int. Changing the order on one side alone breaks the pairing.
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _arg1;
          // Any nonzero int reads as true; the Proxy sends 1 or 0.
          _arg1 = (0!=data.readInt());
          int _result = this.runKillCommand(_arg0, _arg1);
          // The no-exception header goes first because the Proxy calls readException before it
          // reads the result.
          reply.writeNoException();
          reply.writeInt(_result);
          break;
        }
        default:
        {
          // Codes this interface does not define fall through to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
      return true;
    }
    private static class Proxy implements kr.fenteto.app.shizuku.IShizukuShellService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public java.lang.String readDumpsysMeminfo() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          // This token is what enforceInterface checks on the serving side.
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make the call synchronous, so transact returns only after the service has
          // written the reply.
          boolean _status = mRemote.transact(Stub.TRANSACTION_readDumpsysMeminfo, _data, _reply, 0);
          // Rethrows an exception that the serving side wrote into the reply, before any result is
          // read.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          // Both pooled parcels are recycled in finally, even when transact or readException
          // throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int runKillCommand(java.lang.String packageName, boolean forceStop) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(packageName);
          // The boolean travels as an int, 1 or 0, matching the decode in onTransact.
          _data.writeInt(((forceStop)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_runKillCommand, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Both sides use these constants, so the Proxy and onTransact agree on codes:
     * FIRST_CALL_TRANSACTION for the meminfo read and the next code for the kill.
     */
    static final int TRANSACTION_readDumpsysMeminfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_runKillCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  /**
   * The interface token checked on every call and returned for INTERFACE_TRANSACTION.
   */
  public static final java.lang.String DESCRIPTOR = "kr.fenteto.app.shizuku.IShizukuShellService";
  public java.lang.String readDumpsysMeminfo() throws android.os.RemoteException;
  public int runKillCommand(java.lang.String packageName, boolean forceStop) throws android.os.RemoteException;
}
