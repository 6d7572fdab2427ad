/*
 * Checks location plumbing without a device service. A LocationRequest2 must survive a safe-parcel
 * round trip, and its CREATOR must keep defaults while skipping unknown field ids. A
 * LocationCallbackProxy's calls must reach a LocationCallbackStub, BooleanResultCallback must map
 * a result's Status onto a task, and TaskFinisher must run its steps in order. Each test builds
 * these objects directly, passing null where a collaborator is not used.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.TaskCompletionSource;

import internal.ProviderResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationInternalsTest {

    @Test
    public void creatorReadsWhatTheRequestWrote() {
        Parcel parcel = Parcel.obtain();
        // The constructor takes, in order, enabled, priority, minimum update distance, expiration
        // time and max updates, as the assertions read them back.
        new LocationRequest2(false, 7L, 2.5f, 1234L, 3).writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before the creator reads.
        parcel.setDataPosition(0);
        LocationRequest2 read = LocationRequest2.CREATOR.createFromParcel(parcel);
        assertFalse(read.enabled);
        assertEquals(7L, read.priority);
        assertEquals(2.5f, read.minimumUpdateDistance, 0f);
        assertEquals(1234L, read.expirationTime);
        assertEquals(3, read.maxUpdates);
    }

    @Test
    public void creatorKeepsDefaultsAndSkipsUnknownFields() {
        Parcel parcel = Parcel.obtain();
        // The header's start is kept so finishObjectHeader can fill in the object's length, which
        // tells the reader where the fields end.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The creator does not read field 9 and must skip it; it reads field 5 as maxUpdates.
        // Every other field keeps its default: enabled true, priority 50 and expiration
        // Long.MAX_VALUE.
        SafeParcelWriter.writeString(parcel, 9, "unknown", false);
        SafeParcelWriter.writeInt(parcel, 5, 4);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        LocationRequest2 read = LocationRequest2.CREATOR.createFromParcel(parcel);
        assertTrue(read.enabled);
        assertEquals(50L, read.priority);
        assertEquals(Long.MAX_VALUE, read.expirationTime);
        assertEquals(4, read.maxUpdates);
    }

    @Test
    public void stubDispatchesWhatTheProxySends() throws RemoteException {
        List<Object> received = new ArrayList<>();
        LocationCallbackStub stub = new LocationCallbackStub() {
            @Override
            public void onLocationResult(LocationResult result) {
                received.add(result.getLastLocation());
            }

            @Override
            public void onLocationAvailability(LocationAvailability availability) {
                received.add(availability.isLocationAvailable());
            }
        };
        // For a local stub, asInterface returns the stub itself rather than a proxy.
        assertSame(stub, LocationCallbackStub.asInterface(stub));
        LocationCallback proxy = new LocationCallbackProxy(stub);
        Location location = new Location("gps");
        location.setLatitude(52.5);
        List<Location> batch = new ArrayList<>();
        batch.add(location);
        Parcel parcel = Parcel.obtain();
        // The LocationResult is read from a parcel holding a typed list of one location, so its
        // last location is that one, with latitude 52.5.
        parcel.writeTypedList(batch);
        parcel.setDataPosition(0);
        proxy.onLocationResult(LocationResult.CREATOR.createFromParcel(parcel));
        proxy.onLocationAvailability(new LocationAvailability(true));
        // The stub's overrides ran in the order the proxy was called: result first, then
        // availability.
        assertEquals(52.5, ((Location) received.get(0)).getLatitude(), 0);
        assertEquals(Boolean.TRUE, received.get(1));

        Parcel unknown = Parcel.obtain();
        unknown.writeInterfaceToken("com.google.android.gms.location.ILocationCallback");
        unknown.setDataPosition(0);
        // With the interface token written but transaction code 3, transact returns false, so the
        // stub reports that code as unhandled.
        assertFalse(stub.transact(3, unknown, null, 0));
    }

    @Test
    public void booleanCallbackCompletesOnlyOnStatusZero() {
        TaskCompletionSource<Boolean> ok = new TaskCompletionSource<>();
        // A success status completes the task with TRUE.
        new BooleanResultCallback(null, ok).onResult(new ProviderResult(Status.RESULT_SUCCESS));
        assertEquals(Boolean.TRUE, ok.getTask().getResult());

        TaskCompletionSource<Boolean> failed = new TaskCompletionSource<>();
        // Any other status fails the task with an ApiException carrying the same code, here 13.
        new BooleanResultCallback(null, failed).onResult(new ProviderResult(new Status(13)));
        assertEquals(13, ((ApiException) failed.getTask().getException()).getStatusCode());

        TaskCompletionSource<Boolean> missing = new TaskCompletionSource<>();
        // A result without a status fails the task with code 8.
        new BooleanResultCallback(null, missing).onResult(new ProviderResult(null));
        assertEquals(8, ((ApiException) missing.getTask().getException()).getStatusCode());
    }

    @Test
    public void finisherDeactivatesTheOperationThenStopsUpdatesAndChains() {
        List<String> steps = new ArrayList<>();
        // Null collaborators suffice here, since the finisher only deactivates the operation.
        CurrentLocationTask operation = new CurrentLocationTask(null, null);
        UpdateCallback update = new UpdateCallback() { };
        // The client is a lambda that records whether it was asked to remove this very callback.
        LocationClient client = callback -> steps.add(callback == update ? "removed" : "other");
        // Running the finisher must deactivate the operation, remove the update callback and then
        // call the next step, in that order.
        new TaskFinisher(client, operation, update, () -> steps.add("next")).run();
        assertFalse(operation.isActive());
        assertEquals(List.of("removed", "next"), steps);

        // Once inactive the operation leaves the task alone.
        TaskCompletionSource<Boolean> task = new TaskCompletionSource<>();
        // Calling accept on an inactive operation leaves the task neither completed nor failed.
        operation.accept(null, task);
        assertFalse(task.getTask().isComplete());
        assertNull(task.getTask().getException());
    }
}
