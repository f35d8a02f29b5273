/*
 * Stand-in for Health Connect, the device's health data service, which Robolectric lacks. It is
 * no part of the app: install() registers it as the device's "healthconnect" service, so that the
 * real connect-client finds Health Connect available, and as a Robolectric shadow of the platform's
 * HealthConnectManager it keeps every record that insertRecords receives. Granted health
 * permissions stay the device's: the package's permission flags.
 */
package com.valmedor.stubs;

import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.InsertRecordsResponse;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.Record;
import android.os.OutcomeReceiver;
import androidx.health.connect.client.impl.platform.records.RecordConvertersKt;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = HealthConnectManager.class, minSdk = 34)
public class HealthConnectStandIn {
    private static final List<Record> records = new CopyOnWriteArrayList<>();

    /** Makes Health Connect available on this device, holding no records. */
    public static void install() {
        records.clear();
        ShadowServiceManager.addBinderService(
            "healthconnect", IHealthConnectService.class, new IHealthConnectService.Default());
    }

    /** The records Health Connect holds, oldest first, as the app reads them back through connect-client. */
    public static List<androidx.health.connect.client.records.Record> records() {
        return records.stream().map(RecordConvertersKt::toSdkRecord).collect(Collectors.toList());
    }

    @Implementation
    protected void insertRecords(
        List<Record> newRecords,
        Executor executor,
        OutcomeReceiver<InsertRecordsResponse, HealthConnectException> callback) {
        records.addAll(newRecords);
        executor.execute(() -> callback.onResult(new InsertRecordsResponse(newRecords)));
    }
}
