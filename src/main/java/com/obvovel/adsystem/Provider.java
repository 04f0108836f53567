/*
 * Base class for ad providers, together with a static registry that creates and shares them.
 * Factories are registered per provider id, either directly or by RegisterDefault through
 * reflection. Build and BuildAll reuse a cached instance per id while its soft reference still
 * holds it, and hand an instance only to modules listed in that provider's modules mask. A
 * one-time device-id announcement reaches cached instances through ForEach, and instances built
 * afterwards receive it when they are created. One lock guards the instance map and the
 * announcement flag, and ForEach works on a snapshot so actions run outside that lock.
 */
package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.util.Pair;

import androidx.annotation.Keep;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class Provider {
    public interface Factory {
        Provider Build(Map<Integer, Object> parameters, int baseOffset);
    }

    /**
     * Maps provider id to factory; Register fills it and UnregisterDefault clears it.
     */
    private static final Map<Integer, Factory> types     = new HashMap<>();
    /**
     * Maps provider id to its built instance. Soft references let the runtime reclaim an instance,
     * after which the next Build creates a fresh one.
     */
    private static final Map<Integer,
                SoftReference<Provider>> instances = new HashMap<>();
    private static final Object                          lock      = new Object();
    /**
     * Set once by AnnounceGeneratedDeviceId, so instances built afterwards are told the id right
     * away.
     */
    private static boolean                               deviceIdGenerated = false;

    private final String               name;
    private final AdSystem             adSystem;
    private int                        providerId   = 0x0;
    /**
     * Read by WriteConnectedModulesToJson for the modules mask stored at this provider's base key.
     */
    protected Map<Integer, Object>     parameters   = new HashMap<>();



    public Provider(String name) {
        this.name = name;
        adSystem = AdSystem.GetInstance();
    }



    @SuppressWarnings("unchecked")
    protected static <Type> List<Type> BuildAll(int module, Map<Integer, Object> parameters, Class<Type> clazz) {
        List<Type> result = new LinkedList<>();

        // Tries every id from 0 to 31. Ids without a mask entry, a registered factory or a
        // matching type are skipped, so the list holds only usable providers, in id order.
        for (int i = 0; i < 32; i++) {
            Type provider = Build(i, module, parameters, clazz);
            if (provider != null) {
                result.add(provider);
            }
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    protected static <Type> Type Build(int providerId, int module, Map<Integer, Object> parameters, Class<Type> clazz) {
        Type         result       = null;
        Provider     instance     = null;
        int          baseOffset   = Parameters.GetParamsKeyBaseForProvider(providerId);
        int          modulesMask = 0;

        // A missing key fails unboxing and a non-Integer value fails the cast; either way the
        // provider is treated as not configured.
        try {
            modulesMask = (Integer) parameters.get(baseOffset);
        } catch (Exception e) {
            return null;
        }

        // Every bit of module must be present in the mask. Example: OFFERWALLS is 1024, so a mask
        // of 1088 (1024 | 64) passes while a mask of 64 does not.
        if ((modulesMask & module) != module) {
            return null;
        }

        SoftReference<Provider> ref;
        synchronized (lock) {
            ref = instances.get(providerId);
        }
        // A cached instance is shared by all modules that ask for it. A reference whose object was
        // reclaimed is removed, so a new instance is built below.
        if (ref != null) {
            instance = ref.get();

            if (instance == null) {
                synchronized (lock) {
                    instances.remove(providerId);
                }
            }
        }

        if (instance == null) {
            Factory factory = types.get(providerId);
            if (factory == null) {
                return null;
            }

            // Any exception thrown while building, identifying or registering the instance makes
            // this call return null.
            try {
                // Build an instance using its factory
                instance = factory.Build(parameters, baseOffset);

                instance.SetId(providerId);

                // Bind system notifications to provider if it supports them
                try {
                    // A provider that does not implement the notification interface throws
                    // ClassCastException here, which is ignored, so only implementers are added as
                    // listeners.
                    AdSystem.IAdSystemNotification notificationsReceiver = (AdSystem.IAdSystemNotification) instance;
                    instance.GetAdSystem().AddListener(notificationsReceiver);
                } catch (Exception ignore) {

                }

                // Add instance to the objects's map
                boolean idGenerated;
                synchronized (lock) {
                    instances.put(providerId, new SoftReference<>(instance));
                    // The flag is read under the same lock as the map insert, so an earlier
                    // announcement is replayed to this instance; the callback itself runs after
                    // the lock is released.
                    idGenerated = deviceIdGenerated;
                }
                if (idGenerated) {
                    instance.OnDeviceIdGenerated(instance.GetDeviceId());
                }
            } catch (Exception ignore) {
                return null;
            }
        }

        // An instance of the wrong type yields null but stays cached for other modules.
        if (clazz.isAssignableFrom(instance.getClass())) {
            result = (Type) instance;
        }

        return result;
    }

    protected static void AnnounceGeneratedDeviceId(final String generatedDeviceId) {
        synchronized (lock) {
            // Only the first call announces; later calls, even with a different id, are ignored.
            if (deviceIdGenerated) {
                return;
            }

            deviceIdGenerated = true;
        }

        ForEach(new Utils.SimpleAction<Provider>() {
            @Override
            protected void simplePerform(Provider element) {
                    element.OnDeviceIdGenerated(generatedDeviceId);
            }
        });
    }

    public static void ForEach(Utils.SimpleAction<Provider> action) {
        Map<Integer, SoftReference<Provider>> tmpInstances;

        synchronized (lock) {
            // The copy is taken under the lock so actions run without holding it, and changes made
            // to the map meanwhile do not disturb the iteration.
            tmpInstances = new HashMap<>(instances);
        }

        ArrayList<Integer> emptySlots = new ArrayList<>();
        for (Map.Entry<Integer, SoftReference<Provider>> entry : tmpInstances.entrySet()) {
            Provider instance = entry.getValue().get();

            if (instance == null) {
                // Entries whose provider was reclaimed are collected and removed afterwards under
                // the lock.
                emptySlots.add(entry.getKey());
            } else {
                action.perform(instance);
            }
        }

        synchronized (lock) {
            for (Integer index : emptySlots) {
                instances.remove(index);
            }
        }
    }

    @Keep
    public static void Register(int providerId, Factory factory) {
        // A second registration for the same id replaces the earlier factory; instances already
        // built are unaffected.
        types.put(providerId, factory);
    }

    @SuppressWarnings("unchecked")
    protected static void RegisterDefault() {
        Pair<Parameters.EProviders, String> providers[] = new Pair[]{
                Pair.create(Parameters.EProviders.ADJUST, "Adjust"),
                Pair.create(Parameters.EProviders.ADMOB, "AdMob"),
                Pair.create(Parameters.EProviders.AMAZON, "Amazon"),
                Pair.create(Parameters.EProviders.APPLOVIN, "AppLovin"),
                Pair.create(Parameters.EProviders.OBVOVEL, "Obvovel"),
                Pair.create(Parameters.EProviders.VUNGLE, "Vungle")
        };

        for (Pair<Parameters.EProviders, String> provider : providers) {
            try {
                // Looks up a nested Factory class, such as
                // com.obvovel.adproviders.AdMob$Factory, by reflection; it needs a public
                // no-argument constructor. Providers whose classes are absent are skipped.
                Factory providerFactory = (Factory) Class.forName(String.format("com.obvovel.adproviders.%s$Factory", provider.second)).newInstance();
                Register(provider.first.asInt(), providerFactory);
            } catch (Exception ignore) {

            }
        }
    }

    static void UnregisterDefault() {
        // Removes factories only; cached instances stay until ClearInstances runs or they are
        // reclaimed.
        types.clear();
    }

    static void ClearInstances() {
        synchronized (lock) {
            instances.clear();
        }
    }



    protected boolean IsInDebugMode() {
        // True when the host app is built as debuggable, read from the activity's application info
        // flags.
        return (GetAdSystem().GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    protected String GetDeviceId() {
        return Device.GENERATED_DEVICE_ID;
    }

    protected String GetAplicationVersion() {
        return Device.APP_VERSION;
    }

    protected AdSystem.EMarket GetDeviceMarket() {
        return Device.MARKET;
    }

    protected void WriteConnectedModulesToJson(JSONObject request) {
        int modulesMask = 0;
        try {
            // Reads this provider's own modules mask; a missing or non-Integer value means nothing
            // is written.
            modulesMask = (Integer) parameters.get(Parameters.GetParamsKeyBaseForProvider(providerId));
        } catch (Exception e) {
            return;
        }

        StringBuilder modulesValue = new StringBuilder();
        int currentModule = Parameters.EModule.First();
        // Walks the module bits from 1 to 8192. Example: a mask of 1026 (BANNERS 2 | OFFERWALLS
        // 1024) writes "Banners, Offerwalls".
        while (currentModule <= Parameters.EModule.Last()) {
            if ((modulesMask & currentModule) == currentModule) {
                if (modulesValue.length() > 0) modulesValue.append(", ");
                modulesValue.append(Parameters.EModule.GetName(currentModule));
            }
            currentModule = Parameters.EModule.Next(currentModule);
        }

        Utils.JSONPut(request, "Modules", modulesValue);
    }

    protected abstract JSONObject GetParameters(JSONObject request);

    protected abstract void OnDeviceIdGenerated(String generatedDeviceId);

    protected AdSystem GetAdSystem() {
        return adSystem;
    }

    private void SetId(int providerId) {
        this.providerId = providerId;
    }

    protected int GetId() {
        return providerId;
    }

    protected String GetName() {
        return name;
    }

    protected boolean RespondsTo(String name) {
        // Only the argument is trimmed before a case-insensitive comparison with this provider's
        // name; an empty string matches only an empty name.
        return name.trim().compareToIgnoreCase(GetName()) == 0;
    }
}
