/*
 * Runs the beauty manager's initialisation and option handling under Robolectric, with StubServer
 * answering resource downloads and the licence request. Each test gets a new manager whose init
 * callback appends "start" and then the finish code as a string to events; awaitFinish pumps the
 * main looper until a code other than "start" appears. The CPU ABI is forced through the
 * application info before init, because init ends at once with -8 for an ABI it does not take.
 * Other codes checked are -7 for the refused licence, -4 for a remote package that cannot be
 * fetched, -2 without write permission, and -9 after destroy, which also reaches callbacks added
 * afterwards. Option state lives in a singleton handler, so the option test clears it and destroys
 * its manager at the end.
 */
package com.pelrinex.beauty.byted.impl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.pelrinex.beauty.api.IPLVBeautyManager;
import com.pelrinex.beauty.api.options.PLVBeautyOption;
import com.pelrinex.beauty.api.options.PLVFilterOption;
import com.pelrinex.beauty.api.resource.BaseResource;
import com.pelrinex.beauty.api.vo.PLVBeautyInitParam;
import com.pelrinex.beauty.api.vo.PLVBeautyProcessParam;
import com.pelrinex.beauty.byted.R;
import com.pelrinex.beauty.byted.impl.options.PLVBytedBeautyOption;
import com.pelrinex.beauty.byted.impl.options.PLVBytedBeautyOptionHandler;
import com.pelrinex.beauty.byted.impl.options.PLVBytedFilterOption;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Collections;
import java.util.List;

import backend.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The beauty module's init chain as the README's example runs it; the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PLVBytedBeautyManagerTest {
    private Application app;
    private PLVBytedBeautyManager manager;
    /**
     * Written by the callback and read by awaitFinish under the list's monitor.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept in a field because the manager only gets a WeakReference to it; a callback with no
     * strong reference could be collected and stop receiving codes.
     */
    private final IPLVBeautyManager.InitCallback callback = new IPLVBeautyManager.InitCallback() {
        @Override
        public void onStartInit() {
            events.add("start");
        }

        @Override
        public void onFinishInit(Integer code) {
            events.add(String.valueOf(code));
        }
    };

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // arm64-v8a lets init pass its CPU check; only the test for other CPUs overrides it.
        setAbi("arm64-v8a");
        manager = new PLVBytedBeautyManager();
        manager.addInitCallback(new WeakReference<>(callback));
        // StubServer's request log is cleared so each test sees only its own requests, such as the
        // licence POST.
        StubServer.start().requests.clear();
    }

    private void setAbi(String abi) throws Exception {
        ApplicationInfo info = app.getApplicationInfo();
        // primaryCpuAbi is not public, so it is set by reflection on the application's own
        // ApplicationInfo, the object init reads the ABI from.
        ApplicationInfo.class.getDeclaredField("primaryCpuAbi").set(info, abi);
    }

    /** Runs the main looper until the chain has reported its end; returns the code. */
    private String awaitFinish() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // idleFor advances the looper clock by 10 ms, so delayed posts run as well as queued
            // ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (events) {
                for (String event : events) {
                    if (!event.equals("start")) {
                        return event;
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("init did not finish: " + events);
        return null;
    }

    /**
     * Linear search by key; returns null when no option has it.
     */
    private static PLVFilterOption filter(List<? extends PLVFilterOption> filters, String key) {
        for (PLVFilterOption option : filters) {
            if (key.equals(option.getKey())) {
                return option;
            }
        }
        return null;
    }

    @Test
    public void initUnpacksResourcesReadsOptionsAndEndsAtTheRefusedLicence() throws Exception {
        // Write permission is granted because without it init ends with -2.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PLVBeautyInitParam param = new PLVBeautyInitParam();
        param.licenseKey = "demo-key";
        param.licenseSecret = "demo-secret";
        manager.setInitParam(param);
        manager.init(app);
        // -7 is reached only after the licence request, which the server records as method, host
        // and path.
        assertEquals("-7", awaitFinish());
        assertEquals("start", events.get(0));
        assertTrue(StubServer.start().requests.contains("POST effect-license.example /license/online"));

        List<? extends PLVFilterOption> filters = manager.getSupportFilterOption();
        // The first entry is the shared no-effect option itself, then ten bundled filters, eleven
        // in all.
        assertSame(PLVFilterOption.getNoEffectOption(), filters.get(0));
        assertEquals(11, filters.size());
        PLVFilterOption sakura = filter(filters, "Filter_09_yinghua");
        assertEquals("樱花", sakura.getName());
        assertEquals(Integer.valueOf(R.drawable.plv_filter_icon_yinghua), sakura.getIconDrawableId());
        assertTrue(manager.isBeautyOptionSupport(PLVBeautyOption.BEAUTY_WHITEN));
        assertTrue(manager.isBeautyOptionSupport(PLVBeautyOption.RESHAPE_DEFORM_EYE));
        // Teeth whitening is not supported with the bundled resources alone; the remote package
        // below adds it.
        assertFalse(manager.isBeautyOptionSupport(PLVBeautyOption.RESHAPE_BEAUTY_WHITEN_TEETH));

        // behind the refused licence the renderer cannot be set up
        final Boolean[] setup = {null};
        // The setup callback runs before setup returns, since its result is read right after the
        // call.
        manager.setup(success -> setup[0] = success);
        assertEquals(Boolean.FALSE, setup[0]);

        // a remote package (teeth/eye node, one more filter) is copied over the bundled resources
        param.remoteResourceList = Collections.singletonList(
                new BaseResource("beauty_4items", "https://beauty-res.example/resource/beauty_4items.zip"));
        manager.setInitParam(param);
        // Cleared so awaitFinish does not return the -7 left over from the first init.
        events.clear();
        manager.init(app);
        assertEquals("-7", awaitFinish());
        assertTrue(manager.isBeautyOptionSupport(PLVBeautyOption.RESHAPE_BEAUTY_WHITEN_TEETH));
        PLVFilterOption blue = filter(manager.getSupportFilterOption(), "Filter_47_landiaojiaopian");
        assertEquals("蓝调胶片", blue.getName());
        // The filter that arrives in the package has no bundled icon, hence null; the count grows
        // from 11 to 12.
        assertNull(blue.getIconDrawableId());
        assertEquals(12, manager.getSupportFilterOption().size());
    }

    @Test
    public void aRemotePackageThatCannotBeFetchedEndsWithMinus4BeforeTheLicence() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PLVBeautyInitParam param = new PLVBeautyInitParam();
        param.remoteResourceList = Collections.singletonList(
                new BaseResource("gone", "https://beauty-res.example/resource/gone.zip"));
        manager.setInitParam(param);
        manager.init(app);
        // -4 comes before any licence request, so remote packages are fetched before the licence
        // is checked.
        assertEquals("-4", awaitFinish());
        assertFalse(StubServer.start().requests.contains("POST effect-license.example /license/online"));
        manager.setInitParam(new PLVBeautyInitParam());
    }

    @Test
    public void withoutWritePermissionInitEndsWithMinus2() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        manager.init(app);
        assertEquals("-2", awaitFinish());
        // Even a failed init reports "start" before its code.
        assertEquals(Collections.singletonList("start"), events.subList(0, 1));
    }

    @Test
    public void otherCpusAreRefusedAndFramesPassThrough() throws Exception {
        setAbi("x86_64");
        manager.init(app);
        // For x86_64 the -8 is reported during init itself, with no "start" before it and no
        // looper needed.
        assertEquals(Collections.singletonList("-8"), events);
        assertFalse(manager.isBeautySupport());
        PLVBeautyProcessParam frame = new PLVBeautyProcessParam(1280, 720, 90, 0);
        // Unsupported, an OES texture is passed through with its id unchanged, while 2D to 2D
        // processing answers 0.
        assertEquals(7, manager.processTextureOesTo2d(7, frame));
        assertEquals(0, manager.processTexture2dTo2d(7, frame));
    }

    @Test
    public void destroyReportsMinus9AlsoToLateCallbacks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        manager.init(app);
        PLVBeautyProcessParam frame = new PLVBeautyProcessParam(1280, 720, 90, 0).setFlipWhenFrontCamera(true, false);
        // Right after init, before it finishes, a 2D frame already gets a non-zero texture back.
        assertNotEquals(0, manager.processTexture2dTo2d(7, frame));
        manager.destroy();
        assertTrue(events.contains("-9"));
        final List<Integer> late = new ArrayList<>();
        IPLVBeautyManager.InitCallback lateCallback = new IPLVBeautyManager.InitCallback() {
            @Override
            public void onStartInit() {
            }

            @Override
            public void onFinishInit(Integer code) {
                late.add(code);
            }
        };
        manager.addInitCallback(new WeakReference<>(lateCallback));
        // A callback added after destroy is told -9 at once, without a start event.
        assertEquals(Collections.singletonList(-9), late);
        assertEquals(0, manager.processTexture2dTo2d(7, frame));
    }

    @Test
    public void beautyOptionsWaitForTheRendererUntilItTakesThem() throws Exception {
        PLVBytedBeautyOptionHandler handler = PLVBytedBeautyOptionHandler.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        manager.init(app);
        manager.updateBeautyOption(PLVBeautyOption.BEAUTY_SMOOTH.setIntensity(0.6f));
        manager.updateBeautyOption(PLVBeautyOption.RESHAPE_DEFORM_EYE.setIntensity(0.3f));
        // Setting the generic option writes the intensity through to the matching byted option,
        // and each option adds its node to the handler.
        assertEquals(0.6f, PLVBytedBeautyOption.BEAUTY_SMOOTH.getIntensity(), 0);
        assertEquals(new HashSet<>(Arrays.asList("beauty_Android_lite", "reshape_lite")), handler.getBeautyOptionNodes());
        manager.removeBeautyOption(PLVBeautyOption.BEAUTY_SMOOTH);
        // Removing an option zeroes its intensity but keeps it in the handler's set, so the
        // renderer can still be told to reset it.
        assertEquals(0f, PLVBytedBeautyOption.BEAUTY_SMOOTH.getIntensity(), 0);
        assertTrue(handler.getBeautyOptions().contains(PLVBytedBeautyOption.BEAUTY_SMOOTH));
        // a frame hands the options to the renderer; it refuses them (no licence), so they stay pending
        manager.processTexture2dTo2d(7, new PLVBeautyProcessParam(640, 480, 0, 0));
        // The options stay pending because the renderer refused them without a licence.
        assertTrue(handler.shouldUpdateOption());
        manager.clearBeautyOption();
        assertTrue(handler.getBeautyOptions().isEmpty());
        assertTrue(handler.getBeautyOptionNodes().isEmpty());
        manager.destroy();
    }

    @Test
    public void filterNumbersAreReadBetweenTheFirstTwoUnderscores() {
        // A key is read for its number: "Filter_06_mitao" and plain "6" map to the same filter,
        // "x_38" to 38, while 48 and a key with no number give null.
        assertEquals("蜜桃", PLVBytedFilterOption.get("Filter_06_mitao").getName());
        assertEquals("蜜桃", PLVBytedFilterOption.get("6").getName());
        assertEquals("自然", PLVBytedFilterOption.get("x_38").getName());
        assertNull(PLVBytedFilterOption.get("Filter_48_none"));
        assertNull(PLVBytedFilterOption.get("yuantu"));
        PLVBytedFilterOption cherry = PLVBytedFilterOption.get("a_25_b");
        // initByKey stores the key exactly as passed; the icon still comes from the bundled
        // drawable for number 25.
        cherry.initByKey("a_25_b");
        assertEquals("a_25_b", cherry.getKey());
        assertEquals(Integer.valueOf(R.drawable.plv_filter_icon_chujian), cherry.getIconDrawableId());
        assertFalse(PLVBytedFilterOption.NO_EFFECT_OPTION.canAdjustIntensity());
    }
}
