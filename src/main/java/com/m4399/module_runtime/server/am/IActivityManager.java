/*
 * Defines a Binder IPC contract through which callers ask a separate manager to start activities
 * and services, bind, publish, unbind and stop services, resolve content providers, report
 * activity lifecycle events and list running processes and services. On the calling side
 * Stub.asInterface hands out either the local Stub itself or a Proxy that packs each call's
 * arguments into a Parcel, sends them under a numeric transaction code and unpacks the reply. On
 * the receiving side Stub.onTransact reads the same fields in the same order, invokes the abstract
 * method and writes the result back, so both sides must agree on codes, interface token and field
 * order for every method. A process-wide default implementation, set once through
 * Stub.setDefaultImpl, is called instead when a Proxy's transact returns false, and Default
 * supplies an implementation that answers null, zero or false.
 */
package com.m4399.module_runtime.server.am;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each method either runs directly on a local Stub subclass or crosses the process boundary
 * through Proxy, so every argument and result type must be one that Parcel can carry; the wire
 * layout for each method is fixed by the matching Proxy method and onTransact case below.
 */
public interface IActivityManager extends IInterface {
   /**
    * maxNum and flags travel as two plain ints in that order; the reply is a typed list of
    * RunningServiceInfo, which reaches the caller as null when the implementation returned null,
    * because writeTypedList marks a null list with a length of -1 and createTypedArrayList turns
    * that back into null.
    */
   List<ActivityManager.RunningServiceInfo> getServices(int maxNum, int flags) throws RemoteException;

   /**
    * The Intent travels behind a presence flag, so null is allowed; only the exception status
    * comes back.
    */
   void activityDestroyed(Intent intent) throws RemoteException;

   /**
    * target is written as a String, which may be null; nothing but the exception status is
    * returned.
    */
   void activityStoped(String target) throws RemoteException;

   void activityResumed(String target) throws RemoteException;

   List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException;

   /**
    * The authority string is written before the flagged ProviderInfo, and the answer is a
    * ProviderInfo or null when the reply's presence flag is zero.
    */
   ProviderInfo getContentProvider(String auth, ProviderInfo hostProvider) throws RemoteException;

   /**
    * The argument order on the wire is Intent, realCpuAbis, overrideConfig, callingPkg;
    * overrideConfig goes through Parcel.writeMap, so its keys and values must be types Parcel can
    * write, and the receiver rebuilds it as a HashMap.
    */
   Intent startActivity(Intent intent, int realCpuAbis, Map overrideConfig, String callingPkg) throws RemoteException;

   /**
    * All six descriptors are optional and each is sent behind its own presence int, host service
    * first and plugin provider last; the String reply may be null.
    */
   String onProcessInit(ServiceInfo hostService, ActivityInfo hostActivities, ProviderInfo hostProvider, ServiceInfo pluginService, ActivityInfo pluginActivities, ProviderInfo pluginProvider) throws RemoteException;

   /**
    * Takes and returns nothing, so the remote side's exception status is the only thing the caller
    * can observe.
    */
   void initFor64() throws RemoteException;

   /**
    * Returns null when the receiver reported no component, signalled by a zero presence flag in
    * the reply.
    */
   ComponentName startService(Intent service) throws RemoteException;

   ServiceInfo getTargetService(ServiceInfo service) throws RemoteException;

   Intent bindService(Intent service) throws RemoteException;

   Intent peekService(Intent service) throws RemoteException;

   Intent publishService(Intent service) throws RemoteException;

   Intent unbindFinished(Intent service) throws RemoteException;

   /**
    * The int result is written raw with no presence flag, so every value including zero is a real
    * answer from the receiver; Default answers 0.
    */
   int stopService(Intent service) throws RemoteException;

   /**
    * intents is used in both directions: the receiver may change the list, and Proxy copies the
    * returned entries back into the caller's list after the call, next to the boolean result.
    */
   boolean getIntentSender(List<Intent> intents, int intentFlag) throws RemoteException;

   /**
    * Receiving half of the contract: a concrete subclass implements the methods, and onTransact
    * turns each incoming transaction into one call on it.
    */
   public abstract static class Stub extends Binder implements IActivityManager {
      /**
       * Every interface-token write and check in this file spells out this same string, and
       * enforceInterface rejects a transaction whose token differs, so both processes must use the
       * identical text.
       */
      private static final String DESCRIPTOR = "com.m4399.module_runtime.server.am.IActivityManager";
      /**
       * Proxy passes these numbers as literals to transact and onTransact switches on the same
       * literals, so renumbering a method means changing the constant, the Proxy call and the
       * switch case together; a peer built with other numbers would run the wrong method for a
       * code.
       */
      public static final int TRANSACTION_initFor64 = 1;
      public static final int TRANSACTION_onProcessInit = 2;
      public static final int TRANSACTION_startService = 3;
      public static final int TRANSACTION_getTargetService = 4;
      public static final int TRANSACTION_bindService = 5;
      public static final int TRANSACTION_peekService = 6;
      public static final int TRANSACTION_publishService = 7;
      public static final int TRANSACTION_unbindFinished = 8;
      public static final int TRANSACTION_stopService = 9;
      public static final int TRANSACTION_startActivity = 10;
      public static final int TRANSACTION_getContentProvider = 11;
      public static final int TRANSACTION_activityDestroyed = 12;
      public static final int TRANSACTION_activityResumed = 13;
      public static final int TRANSACTION_activityStoped = 14;
      public static final int TRANSACTION_getRunningAppProcesses = 15;
      public static final int TRANSACTION_getServices = 16;
      public static final int TRANSACTION_getIntentSender = 17;

      /**
       * Registering this object under the descriptor is what lets queryLocalInterface in
       * asInterface find it when caller and Stub share a process.
       */
      public Stub() {
         this.attachInterface(this, "com.m4399.module_runtime.server.am.IActivityManager");
      }

      /**
       * A null binder gives null. A binder whose local interface is an IActivityManager is
       * returned as that object, so calls become direct Java calls with no Parcel involved; any
       * other binder, including one whose local interface is of another type, is wrapped in a new
       * Proxy each time.
       */
      public static IActivityManager asInterface(IBinder iBinder) {
         if (iBinder == null) {
            return null;
         } else {
            IInterface iin = iBinder.queryLocalInterface("com.m4399.module_runtime.server.am.IActivityManager");
            return (IActivityManager)(iin != null && iin instanceof IActivityManager ? (IActivityManager)iin : new Proxy(iBinder));
         }
      }

      /**
       * Returns the shared fallback held in Proxy.sDefaultImpl, or null while none has been set.
       */
      public static IActivityManager getDefaultImpl() {
         return IActivityManager.Stub.Proxy.sDefaultImpl;
      }

      /**
       * The already-set check runs before the null check, so once a fallback is stored any further
       * call throws IllegalStateException even with a null argument; a null argument on the first
       * call stores nothing and returns false, leaving the slot open for a later call.
       */
      public static boolean setDefaultImpl(IActivityManager impl) {
         if (IActivityManager.Stub.Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         }
         if (impl != null) {
            IActivityManager.Stub.Proxy.sDefaultImpl = impl;
            return true;
         }

         return false;
      }

      /**
       * Local callers and Binder both see this same object as the binder, which is why asInterface
       * can hand it back directly.
       */
      public IBinder asBinder() {
         return this;
      }

      /**
       * Each numbered case first checks the interface token, then reads arguments in exactly the
       * order the matching Proxy method wrote them, calls the implementation, writes the
       * no-exception marker and finally the result; codes that match no case go to Binder's own
       * handling.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         Object argument;
         switch (code) {
            // This case answers with the descriptor string and, unlike the numbered cases, checks
            // no token, so a caller can learn the interface name before making typed calls.
            case 1598968902:
               reply.writeString("com.m4399.module_runtime.server.am.IActivityManager");
               return true;
            case 1:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               this.initFor64();
               // The reply of a void call holds only this marker, which Proxy consumes with
               // readException.
               reply.writeNoException();
               return true;
            case 2:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               // Each nullable Parcelable is preceded by an int where zero means absent; the six
               // reads must keep the order host service, host activity, host provider, plugin
               // service, plugin activity, plugin provider used by Proxy.onProcessInit, or every
               // later field would be decoded from the wrong bytes.
               ServiceInfo hostService = data.readInt() != 0 ? (ServiceInfo) ServiceInfo.CREATOR.createFromParcel(data) : null;
               ActivityInfo hostActivities = data.readInt() != 0 ? (ActivityInfo) ActivityInfo.CREATOR.createFromParcel(data) : null;
               ProviderInfo hostProvider = data.readInt() != 0 ? (ProviderInfo) ProviderInfo.CREATOR.createFromParcel(data) : null;
               ServiceInfo pluginService = data.readInt() != 0 ? (ServiceInfo) ServiceInfo.CREATOR.createFromParcel(data) : null;
               ActivityInfo pluginActivities = data.readInt() != 0 ? (ActivityInfo) ActivityInfo.CREATOR.createFromParcel(data) : null;
               ProviderInfo pluginProvider = data.readInt() != 0 ? (ProviderInfo) ProviderInfo.CREATOR.createFromParcel(data) : null;
               String _result = this.onProcessInit(hostService, hostActivities, hostProvider, pluginService, pluginActivities, pluginProvider);
               reply.writeNoException();
               // writeString also handles a null result, which Proxy reads back as null.
               reply.writeString(_result);
               return true;
            case 3:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               Intent service = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               ComponentName componentName = this.startService(service);
               reply.writeNoException();
               // A present result is sent as 1 followed by the ComponentName, an absent one as a
               // lone 0, matching the flag Proxy.startService reads before deciding whether to
               // unparcel.
               if (componentName != null) {
                  reply.writeInt(1);
                  componentName.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 4:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               // argument is reused across cases with different types, so each call site casts it
               // to the type that case just read.
               argument = data.readInt() != 0 ? (ServiceInfo) ServiceInfo.CREATOR.createFromParcel(data) : null;
               ServiceInfo targetService = this.getTargetService((ServiceInfo) argument);
               reply.writeNoException();
               if (targetService != null) {
                  reply.writeInt(1);
                  targetService.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 5:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               argument = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               Intent boundIntent = this.bindService((Intent)argument);
               reply.writeNoException();
               if (boundIntent != null) {
                  reply.writeInt(1);
                  boundIntent.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 6:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               argument = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               Intent peekedIntent = this.peekService((Intent)argument);
               reply.writeNoException();
               if (peekedIntent != null) {
                  reply.writeInt(1);
                  peekedIntent.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 7:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               argument = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               Intent publishedIntent = this.publishService((Intent)argument);
               reply.writeNoException();
               if (publishedIntent != null) {
                  reply.writeInt(1);
                  publishedIntent.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 8:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               argument = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               Intent unbindIntent = this.unbindFinished((Intent)argument);
               reply.writeNoException();
               if (unbindIntent != null) {
                  reply.writeInt(1);
                  unbindIntent.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 9:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               argument = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               int stopResult = this.stopService((Intent)argument);
               reply.writeNoException();
               // The int result follows the no-exception marker directly, with no presence flag,
               // because an int cannot be null.
               reply.writeInt(stopResult);
               return true;
            case 10:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               // Fields are read as flagged Intent, realCpuAbis, overrideConfig, callingPkg, the
               // same order Proxy.startActivity writes them; moving one would shift every later
               // read.
               argument = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               int realCpuAbis = data.readInt();
               // The map is rebuilt with the Stub class's loader, so any custom Parcelable values
               // inside it must be loadable by that loader.
               HashMap overrideConfig = data.readHashMap(this.getClass().getClassLoader());
               String callingPkg = data.readString();
               Intent startedIntent = this.startActivity((Intent)argument, realCpuAbis, overrideConfig, callingPkg);
               reply.writeNoException();
               if (startedIntent != null) {
                  reply.writeInt(1);
                  startedIntent.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 11:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               // The authority comes first and the flagged ProviderInfo second, as written by
               // Proxy.getContentProvider.
               String auth = data.readString();
               ProviderInfo providerArgument = data.readInt() != 0 ? (ProviderInfo) ProviderInfo.CREATOR.createFromParcel(data) : null;
               ProviderInfo provider = this.getContentProvider(auth, providerArgument);
               reply.writeNoException();
               if (provider != null) {
                  reply.writeInt(1);
                  provider.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }
               return true;
            case 12:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               argument = data.readInt() != 0 ? (Intent) Intent.CREATOR.createFromParcel(data) : null;
               this.activityDestroyed((Intent)argument);
               reply.writeNoException();
               return true;
            case 13:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               this.activityResumed(data.readString());
               reply.writeNoException();
               return true;
            case 14:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               this.activityStoped(data.readString());
               reply.writeNoException();
               return true;
            case 15:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               List<ActivityManager.RunningAppProcessInfo> ras = this.getRunningAppProcesses();
               reply.writeNoException();
               // A null list from the implementation is written as length -1, and the Proxy turns
               // that back into null rather than an empty list.
               reply.writeTypedList(ras);
               return true;
            case 16:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               int maxNum = data.readInt();
               int serviceFlags = data.readInt();
               // maxNum is read before the flags int, matching the write order in
               // Proxy.getServices.
               List<ActivityManager.RunningServiceInfo> srv = this.getServices(maxNum, serviceFlags);
               reply.writeNoException();
               reply.writeTypedList(srv);
               return true;
            case 17:
               data.enforceInterface("com.m4399.module_runtime.server.am.IActivityManager");
               // The list comes first and the flag int second; a null list from the caller arrives
               // here as null, not as an empty list.
               ArrayList<Intent> intents = data.createTypedArrayList(Intent.CREATOR);
               boolean callingPid = this.getIntentSender(intents, data.readInt());
               reply.writeNoException();
               // The boolean is encoded as 1 or 0 and written before the list, and Proxy reads it
               // in that same order.
               reply.writeInt(callingPid ? 1 : 0);
               // The intents come back redirected, as with an inout list.
               reply.writeTypedList(intents);
               return true;
            default:
               // Unknown codes are left to Binder, which returns false for them.
               return super.onTransact(code, data, reply, flags);
         }
      }

      /**
       * Calling half of the contract: every method obtains a request and a reply Parcel, writes
       * the token and arguments, makes a synchronous transact with flags 0, decodes the reply and
       * recycles both Parcels in finally, so they are released on success, on fallback and when an
       * exception is thrown.
       */
      public static class Proxy implements IActivityManager {
         /**
          * Shared by all Proxy instances in the process and written only through
          * Stub.setDefaultImpl; it is consulted only after a transact returns false.
          */
         public static IActivityManager sDefaultImpl;
         /**
          * The binder of the receiving side; asBinder hands it out so the same binder can be
          * passed on to other processes.
          */
         private IBinder mRemote;

         public Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return "com.m4399.module_runtime.server.am.IActivityManager";
         }

         /**
          * Void calls return right after readException, which rethrows an exception reported by
          * the receiver and otherwise consumes the no-exception marker.
          */
         public void initFor64() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               boolean _status = this.mRemote.transact(1, _data, _reply, 0);
               // When transact returns true, or returns false with no fallback set, the reply is
               // decoded here; only a false return with a fallback present skips the reply and
               // runs the fallback with the same arguments instead.
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IActivityManager.Stub.getDefaultImpl().initFor64();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         /**
          * Writes the six descriptors in the order onTransact case 2 reads them, each as a
          * presence int followed by the Parcelable with write flags 0.
          */
         public String onProcessInit(ServiceInfo hostService, ActivityInfo hostActivities, ProviderInfo hostProvider, ServiceInfo pluginService, ActivityInfo pluginActivities, ProviderInfo pluginProvider) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            String result;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (hostService != null) {
                  _data.writeInt(1);
                  hostService.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               if (hostActivities != null) {
                  _data.writeInt(1);
                  hostActivities.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               if (hostProvider != null) {
                  _data.writeInt(1);
                  hostProvider.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               if (pluginService != null) {
                  _data.writeInt(1);
                  pluginService.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               if (pluginActivities != null) {
                  _data.writeInt(1);
                  pluginActivities.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               if (pluginProvider != null) {
                  _data.writeInt(1);
                  pluginProvider.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(2, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // The String reply can be null when the receiver returned null.
                  result = _reply.readString();
                  return result;
               }

               result = IActivityManager.Stub.getDefaultImpl().onProcessInit(hostService, hostActivities, hostProvider, pluginService, pluginActivities, pluginProvider);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return result;
         }

         /**
          * Sends the Intent behind a presence flag and turns the reply flag back into either a
          * ComponentName or null.
          */
         public ComponentName startService(Intent service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            ComponentName componentName;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (service != null) {
                  _data.writeInt(1);
                  service.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(3, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  ComponentName _result;
                  // A zero flag means the receiver returned null; any non-zero value means a
                  // ComponentName follows in the reply.
                  if (_reply.readInt() != 0) {
                     _result = (ComponentName)ComponentName.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  componentName = _result;
                  return componentName;
               }

               // The fallback receives the original Intent object rather than a parcelled copy,
               // since no transaction happens on this path.
               componentName = IActivityManager.Stub.getDefaultImpl().startService(service);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return componentName;
         }

         /**
          * Same pattern as startService, but both the argument and the result are ServiceInfo,
          * each behind its own presence flag.
          */
         public ServiceInfo getTargetService(ServiceInfo service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            ServiceInfo targetService;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (service != null) {
                  _data.writeInt(1);
                  service.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(4, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  ServiceInfo _result;
                  if (_reply.readInt() != 0) {
                     _result = (ServiceInfo)ServiceInfo.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  targetService = _result;
                  return targetService;
               }

               targetService = IActivityManager.Stub.getDefaultImpl().getTargetService(service);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return targetService;
         }

         /**
          * bindService, peekService, publishService and unbindFinished share this layout: one
          * flagged Intent out and one flagged Intent, or null, back, differing only in transaction
          * code.
          */
         public Intent bindService(Intent service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            Intent resultIntent;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (service != null) {
                  _data.writeInt(1);
                  service.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               // Code 5 must stay paired with case 5 in onTransact; sending another code here
               // would run a different method on the receiver.
               boolean _status = this.mRemote.transact(5, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  Intent _result;
                  if (_reply.readInt() != 0) {
                     _result = (Intent)Intent.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  resultIntent = _result;
                  return resultIntent;
               }

               resultIntent = IActivityManager.Stub.getDefaultImpl().bindService(service);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return resultIntent;
         }

         /**
          * Uses code 6; the returned Intent is null when the reply's presence flag is zero.
          */
         public Intent peekService(Intent service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            Intent resultIntent;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (service != null) {
                  _data.writeInt(1);
                  service.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(6, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  Intent _result;
                  if (_reply.readInt() != 0) {
                     _result = (Intent)Intent.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  resultIntent = _result;
                  return resultIntent;
               }

               resultIntent = IActivityManager.Stub.getDefaultImpl().peekService(service);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return resultIntent;
         }

         /**
          * Uses code 7, with the same flagged-Intent request and reply as bindService.
          */
         public Intent publishService(Intent service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            Intent resultIntent;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (service != null) {
                  _data.writeInt(1);
                  service.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(7, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  Intent _result;
                  if (_reply.readInt() != 0) {
                     _result = (Intent)Intent.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  resultIntent = _result;
                  return resultIntent;
               }

               resultIntent = IActivityManager.Stub.getDefaultImpl().publishService(service);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return resultIntent;
         }

         /**
          * Uses code 8, with the same flagged-Intent request and reply as bindService.
          */
         public Intent unbindFinished(Intent service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            Intent resultIntent;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (service != null) {
                  _data.writeInt(1);
                  service.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(8, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  Intent _result;
                  if (_reply.readInt() != 0) {
                     _result = (Intent)Intent.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  resultIntent = _result;
                  return resultIntent;
               }

               resultIntent = IActivityManager.Stub.getDefaultImpl().unbindFinished(service);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return resultIntent;
         }

         /**
          * The int result is read straight after readException; the fallback path returns the
          * fallback's own int instead.
          */
         public int stopService(Intent service) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            int stopResult;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (service != null) {
                  _data.writeInt(1);
                  service.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(9, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  stopResult = _reply.readInt();
                  return stopResult;
               }

               stopResult = IActivityManager.Stub.getDefaultImpl().stopService(service);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return stopResult;
         }

         /**
          * The list is written before the flag int, and after the call the boolean is read before
          * the list, mirroring onTransact case 17.
          */
         public boolean getIntentSender(List<Intent> intents, int intentFlag) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean result;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               // A null list is written as length -1 and the receiver sees null.
               _data.writeTypedList(intents);
               _data.writeInt(intentFlag);
               boolean _status = this.mRemote.transact(17, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  result = _reply.readInt() != 0;
                  // readTypedList overwrites the caller's list in place, replacing, adding or
                  // removing entries so it ends up with exactly the Intents the receiver wrote
                  // back; the caller's list object must therefore support those changes.
                  _reply.readTypedList(intents, Intent.CREATOR);
                  return result;
               }

               // On the fallback path the fallback gets the caller's own list, so any edits it
               // makes are seen by the caller directly without a copy-back.
               result = IActivityManager.Stub.getDefaultImpl().getIntentSender(intents, intentFlag);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return result;
         }

         /**
          * Writes the flagged Intent, then realCpuAbis, the map and callingPkg, the same four
          * fields in the order onTransact case 10 reads them.
          */
         public Intent startActivity(Intent intent, int realCpuAbis, Map overrideConfig, String callingPkg) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            Intent resultIntent;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (intent != null) {
                  _data.writeInt(1);
                  intent.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               _data.writeInt(realCpuAbis);
               // writeMap accepts a null map as well; on the receiving side it is read back with
               // the Stub class's loader.
               _data.writeMap(overrideConfig);
               _data.writeString(callingPkg);
               boolean _status = this.mRemote.transact(10, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  Intent _result;
                  if (_reply.readInt() != 0) {
                     _result = (Intent)Intent.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  resultIntent = _result;
                  return resultIntent;
               }

               resultIntent = IActivityManager.Stub.getDefaultImpl().startActivity(intent, realCpuAbis, overrideConfig, callingPkg);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return resultIntent;
         }

         /**
          * The authority string is written first, then the host ProviderInfo behind a presence
          * flag; the reply carries a flagged ProviderInfo.
          */
         public ProviderInfo getContentProvider(String auth, ProviderInfo hostProvider) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            ProviderInfo provider;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               _data.writeString(auth);
               if (hostProvider != null) {
                  _data.writeInt(1);
                  hostProvider.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(11, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  ProviderInfo _result;
                  if (_reply.readInt() != 0) {
                     _result = (ProviderInfo)ProviderInfo.CREATOR.createFromParcel(_reply);
                  } else {
                     _result = null;
                  }

                  provider = _result;
                  return provider;
               }

               provider = IActivityManager.Stub.getDefaultImpl().getContentProvider(auth, hostProvider);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return provider;
         }

         /**
          * The Intent is optional and sent behind a presence flag; nothing but the exception
          * status is read back.
          */
         public void activityDestroyed(Intent intent) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               if (intent != null) {
                  _data.writeInt(1);
                  intent.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(12, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IActivityManager.Stub.getDefaultImpl().activityDestroyed(intent);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         /**
          * Sends only the target string under code 13; activityStoped below is identical apart
          * from using code 14.
          */
         public void activityResumed(String target) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               _data.writeString(target);
               boolean _status = this.mRemote.transact(13, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IActivityManager.Stub.getDefaultImpl().activityResumed(target);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         /**
          * Uses code 14 with the same single-string layout as activityResumed, so swapping the two
          * codes would swap the two events on the receiver.
          */
         public void activityStoped(String target) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               _data.writeString(target);
               boolean _status = this.mRemote.transact(14, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  return;
               }

               IActivityManager.Stub.getDefaultImpl().activityStoped(target);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         /**
          * No arguments besides the token; the reply list comes back as null when the receiver
          * returned null, and as an empty list when it returned an empty one.
          */
         public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            List processes;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               boolean _status = this.mRemote.transact(15, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  List<ActivityManager.RunningAppProcessInfo> _result = _reply.createTypedArrayList(ActivityManager.RunningAppProcessInfo.CREATOR);
                  processes = _result;
                  return processes;
               }

               processes = IActivityManager.Stub.getDefaultImpl().getRunningAppProcesses();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return processes;
         }

         /**
          * maxNum and flags are written as two ints, in the order onTransact case 16 reads them.
          */
         public List<ActivityManager.RunningServiceInfo> getServices(int maxNum, int flags) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            List services;
            try {
               _data.writeInterfaceToken("com.m4399.module_runtime.server.am.IActivityManager");
               _data.writeInt(maxNum);
               _data.writeInt(flags);
               boolean _status = this.mRemote.transact(16, _data, _reply, 0);
               if (_status || IActivityManager.Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // createTypedArrayList reads the length first; a length of -1 yields null and
                  // any other length yields that many RunningServiceInfo entries.
                  List<ActivityManager.RunningServiceInfo> _result = _reply.createTypedArrayList(ActivityManager.RunningServiceInfo.CREATOR);
                  services = _result;
                  return services;
               }

               services = IActivityManager.Stub.getDefaultImpl().getServices(maxNum, flags);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return services;
         }
      }
   }

   /**
    * Implements every method as a no-op: object results are null, stopService gives 0 and
    * getIntentSender gives false, so a caller of a Default must tolerate those answers.
    */
   public static class Default implements IActivityManager {
      /**
       * Gives null rather than an empty list, so callers must check for null before iterating.
       */
      public List<ActivityManager.RunningServiceInfo> getServices(int mux, int flags) throws RemoteException {
         return null;
      }

      public void activityDestroyed(Intent intent) throws RemoteException {
      }

      public void activityStoped(String targetPactivityName) throws RemoteException {
      }

      public void activityResumed(String targetPactivityName) throws RemoteException {
      }

      public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() throws RemoteException {
         return null;
      }

      public ProviderInfo getContentProvider(String auth, ProviderInfo hostProvider) throws RemoteException {
         return null;
      }

      /**
       * Gives null, the same value a remote startActivity produces when its reply flag is zero, so
       * callers cannot tell the two cases apart.
       */
      public Intent startActivity(Intent intent, int realCpuAbis, Map overrideConfig, String callingPkg) throws RemoteException {
         return null;
      }

      public String onProcessInit(ServiceInfo host, ActivityInfo hostActivities, ProviderInfo hostProvider, ServiceInfo plugin, ActivityInfo pluginActivities, ProviderInfo pluginProvider) throws RemoteException {
         return null;
      }

      public void initFor64() throws RemoteException {
      }

      public ComponentName startService(Intent service) throws RemoteException {
         return null;
      }

      public ServiceInfo getTargetService(ServiceInfo info) throws RemoteException {
         return null;
      }

      public Intent bindService(Intent service) throws RemoteException {
         return null;
      }

      public Intent peekService(Intent service) throws RemoteException {
         return null;
      }

      public Intent publishService(Intent service) throws RemoteException {
         return null;
      }

      public Intent unbindFinished(Intent service) throws RemoteException {
         return null;
      }

      /**
       * Gives 0, a value a real receiver can also return through the raw int reply.
       */
      public int stopService(Intent service) throws RemoteException {
         return 0;
      }

      /**
       * Gives false and leaves the list untouched, so the caller's intents stay as they were.
       */
      public boolean getIntentSender(List<Intent> intents, int intentFlag) throws RemoteException {
         return false;
      }

      /**
       * Null because no Binder stands behind this object; it cannot be handed to another process,
       * only called directly, for example as the fallback given to Stub.setDefaultImpl.
       */
      public IBinder asBinder() {
         return null;
      }
   }
}
