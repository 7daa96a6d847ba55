package com.miverel.esafeme.loneworker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.ncorti.slidetoact.SlideToActView;
import com.miverel.esafeme.loneworker.models.LoneWorkerParameters;
import com.miverel.esafeme.loneworker.models.ScalesParameters;
import com.miverel.esafeme.loneworker.pti.SoundBeacon;
import com.miverel.esafeme.loneworker.services.MainService;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What the phone and the client app do around the app: the settings file in the files directory,
 * the client binding MainService and receiving its messages.
 */
public abstract class AppTest {

    /** Messages the client received: what, and the "data" string of their Bundle if any. */
    protected final List<String> received = new ArrayList<>();
    protected Application app;
    protected ServiceController<MainService> serviceController;
    protected Messenger service;
    private Sensor accelerometer;

    protected final Messenger client = client(received);

    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> type : new Class<?>[] {LoneWorkerParameters.class, ScalesParameters.class, SoundBeacon.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Writes files/loneworker.xml: the sample, with each "path/of/element", value pair set. */
    protected void settings(String... pathValues) throws Exception {
        Document document = new SAXBuilder().build(new File("src/main/assets/loneworker.xml"));
        for (int i = 0; i < pathValues.length; i += 2) {
            Element element = document.getRootElement();
            for (String name : pathValues[i].split("/"))
                element = element.getChild(name);
            element.setText(pathValues[i + 1]);
        }
        try (OutputStream os = app.openFileOutput("loneworker.xml", 0)) {
            new XMLOutputter().output(document, os);
        }
    }

    /** Creates MainService and makes bindService reach it, as the phone does. */
    protected void bindService() {
        serviceController = Robolectric.buildService(MainService.class).create();
        IBinder binder = serviceController.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MainService.class), new ComponentName(app, MainService.class), binder);
        service = new Messenger(binder);
    }

    /** A client app's Messenger: records each message it receives into the list. */
    protected static Messenger client(List<String> into) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = (msg.obj instanceof Bundle) ? (Bundle) msg.obj : null;
                into.add(msg.what + ((bundle != null) ? ":" + bundle.getString("data") : ""));
            }
        });
    }

    /** Binds MainService and sends the client's start message. */
    protected void startProtection() throws RemoteException {
        bindService();
        start(client);
    }

    /** The client's start message, with its Messenger. */
    protected void start(Messenger client) throws RemoteException {
        Message start = Message.obtain(null, 4);
        start.replyTo = client;
        send(start);
    }

    protected void send(int what) throws RemoteException {
        send(Message.obtain(null, what));
    }

    protected void send(Message message) throws RemoteException {
        service.send(message);
        idle();
    }

    protected void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** The prealarm overlay that is shown, or null. */
    protected View overlay() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.slide_to_cancel) != null)
                return view;
        }
        return null;
    }

    protected String overlayTitle() {
        return ((TextView) overlay().findViewById(R.id.title)).getText().toString();
    }

    /** The user slides the overlay's slider to its end. */
    protected void slide() {
        ((SlideToActView) overlay().findViewById(R.id.slide_to_cancel)).completeSlider();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    protected Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Gives the phone an accelerometer; samples go to its listeners, timestamps in ms. */
    protected void accelerometer() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
    }

    protected void sample(float x, float y, float z, long timestampMs) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(timestampMs * 1000000L).setValues(new float[] {x, y, z}).build());
    }

    /** Lets the prealarm's countdown thread run until the overlay is gone (at most 10 s). */
    protected void waitForOverlayGone() throws InterruptedException {
        for (int i = 0; i < 100 && overlay() != null; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
