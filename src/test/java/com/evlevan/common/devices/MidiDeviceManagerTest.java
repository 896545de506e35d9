/*
 * Runs MusicService against a MIDI service played by the test. setUp registers MidiService as the
 * MIDI_SERVICE binder before the service is created, so the platform MidiManager the service uses
 * talks to it and hands it a device listener. A case then announces a USB device through that
 * listener, and openDevice answers with Controller, whose output port is a named pipe that the
 * test writes platform packets into. A known product name must produce a success toast, and a note
 * sent through the pipe must reach a listener registered on the engine's MIDI interface; an
 * unknown name must produce the unknown-device toast.
 */
package com.evlevan.common.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.mvlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * I1: a USB MIDI controller plugged into the device while the engine service runs. The controller
 * is a MIDI service of the platform's own shape (the MidiManager binder), which Robolectric lacks:
 * the test plays that device. Its bytes travel as the platform's packets, through a pipe.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiDeviceManagerTest {

    /** Receives what the engine reports of the controller's messages. */
    public static class EngineMidiListener {
        /**
         * The latch lets the test wait, with a time limit, for the first callback; message is
         * volatile so that the test thread reads what the calling thread wrote.
         */
        final CountDownLatch received = new CountDownLatch(1);
        volatile byte[] message;

        public void midiMessageReceived(byte[] msg, int length) {
            message = Arrays.copyOf(msg, length);
            received.countDown();
        }
    }

    /** A USB controller: one input port (file) and one output port (a pipe its bytes come out of). */
    private class Controller extends IMidiDeviceServer.Stub {
        final File fromController;
        final File toController;
        FileOutputStream wire;

        /**
         * The output pipe is deleted first because mkfifo fails on a path that already exists; the
         * mkfifo command must be present and exit with 0. The input port file is created only when
         * openInputPort opens it.
         */
        Controller() throws Exception {
            File dir = RuntimeEnvironment.getApplication().getCacheDir();
            fromController = new File(dir, "controller_out");
            toController = new File(dir, "controller_in");
            fromController.delete();
            assertEquals(0, new ProcessBuilder("mkfifo", fromController.getPath()).start().waitFor());
        }

        /** Sends one MIDI message the way a platform MIDI port packs it: type, bytes, timestamp. */
        void send(byte... msg) throws IOException {
            // A three-byte message makes a 12-byte packet: byte 0 is 1, bytes 1 to 3 hold the
            // message, and bytes 4 to 11 stay zero for the timestamp. wire must already be open,
            // which happens only after plugWire has run.
            byte[] packet = new byte[1 + msg.length + 8];
            packet[0] = 1;
            System.arraycopy(msg, 0, packet, 1, msg.length);
            wire.write(packet);
            wire.flush();
        }

        @Override
        public FileDescriptor openInputPort(IBinder token, int portNumber) {
            try {
                // Each call opens the file anew for writing, which truncates it; nothing in the
                // test reads it back.
                return new FileOutputStream(toController).getFD();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FileDescriptor openOutputPort(IBinder token, int portNumber) {
            try {
                // Opening a pipe's reading end waits for its writing end, which the test opens.
                return new FileInputStream(fromController).getFD();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void closePort(IBinder token) {
        }

        @Override
        public void closeDevice() {
        }

        @Override
        public int connectPorts(IBinder token, FileDescriptor fd, int outputPortNumber) {
            return 0;
        }

        @Override
        public MidiDeviceInfo getDeviceInfo() {
            return null;
        }

        @Override
        public void setDeviceInfo(MidiDeviceInfo deviceInfo) {
        }
    }

    /** The platform's MIDI service, with one USB port that the test plugs a controller into. */
    private class MidiService extends IMidiManager.Stub {
        /**
         * listener holds whatever the service under test last registered; the cases call it
         * directly to plug a device in, so creating the service must have set it.
         */
        IMidiDeviceListener listener;
        Controller controller;

        @Override
        public MidiDeviceInfo[] getDevices() {
            return new MidiDeviceInfo[0];
        }

        @Override
        public MidiDeviceInfo[] getDevicesForTransport(int transport) {
            return new MidiDeviceInfo[0];
        }

        @Override
        public void registerListener(IBinder clientToken, IMidiDeviceListener deviceListener) {
            listener = deviceListener;
        }

        @Override
        public void unregisterListener(IBinder clientToken, IMidiDeviceListener deviceListener) {
            listener = null;
        }

        @Override
        public void openDevice(IBinder clientToken, MidiDeviceInfo device, IMidiDeviceOpenCallback callback) throws RemoteException {
            // Answers at once with the test's controller and a new Binder as the device token;
            // controller is null unless the case has set it.
            callback.onDeviceOpened(controller, new Binder());
        }

        @Override
        public void openBluetoothDevice(IBinder clientToken, BluetoothDevice bluetoothDevice, IMidiDeviceOpenCallback callback) {
        }

        @Override
        public void closeDevice(IBinder clientToken, IBinder deviceToken) {
        }

        @Override
        public MidiDeviceInfo registerDeviceServer(IMidiDeviceServer server, int numInputPorts, int numOutputPorts,
                String[] inputPortNames, String[] outputPortNames, Bundle properties, int type, int defaultProtocol) {
            return null;
        }

        @Override
        public void unregisterDeviceServer(IMidiDeviceServer server) {
        }

        @Override
        public MidiDeviceInfo getServiceDeviceInfo(String packageName, String className) {
            return null;
        }

        @Override
        public MidiDeviceStatus getDeviceStatus(MidiDeviceInfo deviceInfo) {
            return null;
        }

        @Override
        public void setDeviceStatus(IMidiDeviceServer server, MidiDeviceStatus status) {
        }

        @Override
        public void updateTotalBytes(IMidiDeviceServer server, int inputBytes, int outputBytes) {
        }
    }

    private Application app;
    private MidiService midi;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        midi = new MidiService();
        // Registered before the service is created, so that whatever the service looks up under
        // MIDI_SERVICE during create finds this object.
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, midi);
        service = Robolectric.buildService(MusicService.class).create();
    }

    @After
    public void tearDown() throws Exception {
        // The wire is closed only when a case opened it; in the unknown-device case controller
        // stays null.
        service.destroy();
        if (midi.controller != null && midi.controller.wire != null)
            midi.controller.wire.close();
    }

    /**
     * Builds USB device info with id 1, one input port, one output port and the given product
     * name, which the toasts repeat.
     */
    private static MidiDeviceInfo usbController(String product) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 1, 1, new String[]{"in"}, new String[]{"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    // A controller that the engine knows is connected, and a note played on it reaches the engine.
    @Test
    public void aNoteFromAPluggedControllerReachesTheEngine() throws Exception {
        EngineMidiListener engine = new EngineMidiListener();
        // The engine calls midiMessageReceived on engine by name; registration must succeed for
        // the note to be seen.
        assertTrue(DjMixSession.instance.midi().registerListener(DjMixMidi.ListenableParam.MSG_RECEIVED, "midiMessageReceived", engine));
        final Controller controller = new Controller();
        midi.controller = controller;
        // Opening the pipe's writing end blocks until a reader opens it, so the open runs on its
        // own thread, started before the device is added; the reader is opened by openOutputPort
        // when the service opens the port.
        Thread plugWire = new Thread() {
            @Override
            public void run() {
                try {
                    controller.wire = new FileOutputStream(controller.fromController);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        plugWire.start();

        midi.listener.onDeviceAdded(usbController("PIONEER DDJ-SB"));
        // The first idle runs the device-added work. join then waits up to 5 seconds for both pipe
        // ends to meet, and the second idle runs any work posted to the main looper in the
        // meantime before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        plugWire.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.connection_to_device_succeed, "PIONEER DDJ-SB")));

        controller.send((byte) 0x90, (byte) 0x3C, (byte) 0x7F);

        // The engine must report the same three bytes, without the packet's leading byte and
        // timestamp bytes.
        assertTrue(engine.received.await(5, TimeUnit.SECONDS));
        assertArrayEquals(new byte[]{(byte) 0x90, 0x3C, 0x7F}, engine.message);
    }

    // A controller that the engine does not know is reported and left closed.
    @Test
    public void anUnknownControllerIsReportedAndLeftClosed() throws Exception {
        // No controller is set and no writer thread is started; the toast must name the product as
        // unknown.
        midi.listener.onDeviceAdded(usbController("Some keyboard"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.the_connected_device_is_unknown, "Some keyboard")));
    }
}
