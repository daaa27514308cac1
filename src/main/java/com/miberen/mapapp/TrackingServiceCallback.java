/*
 * Declares a Binder callback contract with five methods and a Stub that turns incoming
 * transactions into calls on them. Stub.onTransact checks the interface token, reads the arguments
 * for codes 1 to 5 in a fixed order, calls the matching method and writes an empty no-exception
 * reply. Nullable Parcelable arguments are read through ParcelHelper, which reads a presence flag
 * before each object.
 */
package com.miberen.mapapp;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import navigation.NavUpdate;
import app.track.GeoPoint;
import app.track.Orientation;

public interface TrackingServiceCallback extends IInterface {

	abstract class Stub extends Binder implements TrackingServiceCallback {

		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object directly to
			// callers in the same process.
			this.attachInterface(this, "com.miberen.mapapp.ITrackingServiceCallback");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only call codes carry the interface token; system codes such as
			// INTERFACE_TRANSACTION arrive without one, so checking them would fail.
			if (code >= Binder.FIRST_CALL_TRANSACTION && code <= Binder.LAST_CALL_TRANSACTION)
				data.enforceInterface("com.miberen.mapapp.ITrackingServiceCallback");

			switch (code) {
				case Binder.INTERFACE_TRANSACTION:
					// Reply with the interface descriptor.
					reply.writeString("com.miberen.mapapp.ITrackingServiceCallback");
					return true;
				case 1: {
					// The reads must match the sender's write order: location, then orientation,
					// then the GPS flag.
					Location loc = ParcelHelper.readParcelable(data, Location.CREATOR);
					Orientation o = ParcelHelper.readParcelable(data, Orientation.CREATOR);
					boolean fromGps = data.readInt() != 0;
					onLocationFix(loc, o, fromGps);
					reply.writeNoException();
					return true;
				}
				case 2: {
					Location loc = ParcelHelper.readParcelable(data, Location.CREATOR);
					Orientation o = ParcelHelper.readParcelable(data, Orientation.CREATOR);
					onLocationUpdate(loc, o);
					reply.writeNoException();
					return true;
				}
				case 3: {
					GeoPoint tp = ParcelHelper.readParcelable(data, GeoPoint.CREATOR);
					onTrackPoint(tp);
					reply.writeNoException();
					return true;
				}
				case 4: {
					NavUpdate nu = ParcelHelper.readParcelable(data, NavUpdate.CREATOR);
					onRouteChanged(nu);
					reply.writeNoException();
					return true;
				}
				case 5: {
					// Java evaluates arguments left to right, so the first int becomes status and
					// the second prevValue.
					onStatusUpdate(data.readInt(), data.readInt());
					reply.writeNoException();
					return true;
				}
			}
			// Codes not matched above go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	class ParcelHelper {
		// A leading non-zero int marks a present object, zero marks null.
		private static <T> T readParcelable(Parcel data, Parcelable.Creator<T> creator) {
			if (data.readInt() != 0)
				return creator.createFromParcel(data);
			else
				return null;
		}
	}

	void onStatusUpdate(int status, int prevValue);

	void onLocationFix(Location loc, Orientation orientation, boolean fromGps);

	void onLocationUpdate(Location loc, Orientation orientation);

	void onTrackPoint(GeoPoint tp);

	void onRouteChanged(NavUpdate nu);
}
