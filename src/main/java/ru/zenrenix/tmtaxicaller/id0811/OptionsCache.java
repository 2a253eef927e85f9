package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для хранения и для получения параметров такси, влияющих на внешний вид приложения или на его поведение.
 */
public class OptionsCache {

    /**
     * Параметры такси, влияющие на внешний вид приложения или на его поведение.
     */
    public static class Options {

        private boolean mUseDestination = true;
        private boolean mDestinationRequired = false;
        private boolean mUseStops = true;
        private boolean mCarPhotoAllowed = false;
        private boolean mUseApartment = true;

        public boolean isDestinationRequired() {
            return mDestinationRequired;
        }

        public void setDestinationRequired(boolean destinationRequired) {
            mDestinationRequired = destinationRequired;
        }

        public boolean isCarPhotoAllowed() {
            return mCarPhotoAllowed;
        }

        public void setCarPhotoAllowed(boolean carPhotoAllowed) {
            mCarPhotoAllowed = carPhotoAllowed;
        }

        public boolean isUseApartment() {
            return mUseApartment;
        }

        public void setUseApartment(boolean useApartment) {
            mUseApartment = useApartment;
        }

        public boolean isUseDestination() {
            return mUseDestination;
        }

        public void setUseDestination(boolean useDestination) {
            mUseDestination = useDestination;
        }

        public boolean isUseStops() {
            return mUseStops;
        }

        public void setUseStops(boolean useStops) {
            mUseStops = useStops;
        }
    }

    // Единственный экземпляр OptionsCache
    private volatile static OptionsCache mInstance;

    // Параметры такси
    private volatile Options mOptions = null;

    // Контекст
    private Context mContext;

    /**
     * The constructor loads the stored options right away, so getOptions() returns saved values,
     * or the field defaults if nothing is stored, before any refresh() completes.
     */
    private OptionsCache(Context context) {
        mContext = context;
        mOptions = new Options();
        load();
    }

    /**
     * Возвращает единственный экземпляр OptionsCache, если экземпляра нет - создает новый.
     * @param context Контекст
     * @return Единственный экземпляр OptionsCache
     */
    public static OptionsCache instance(Context context) {

        // Double-checked locking: the unsynchronized check skips the lock once an instance exists,
        // and the check inside the lock stops two threads from both building one. mInstance must
        // stay volatile for this to publish a fully built object.
        if (mInstance == null) {
            synchronized (OptionsCache.class) {
                if (mInstance == null) {
                    // The first caller's context is the one kept; contexts passed on later calls
                    // are ignored.
                    mInstance = new OptionsCache(context);
                }
            }
        }

        return mInstance;
    }

    /**
     * Загружает параметры такси из настроечного файла.
     */
    private void load() {

        SettingsProvider settings = new SettingsProvider(mContext);

        JSONObject data = settings.getOptions();
        // With nothing stored, the defaults from Options stay in effect.
        if (data != null) {
            loadFromJson(data);
        }
    }

    /**
     * Загружает параметры такси с сервера.
     */
    public void refresh() {
        ApiWrapper.getOptions(mContext, new ApiWrapper.SimpleDataListener() {

            @Override
            public void onResult(JSONObject data) {
                // The in-memory options are updated before the server answer is saved, so they are
                // applied even if saving fails.
                loadFromJson(data);
                save(data);
            }
        });
    }

    /**
     * Сохраняет в настроечный файл параметры такси.
     * @param data Данные полученные в результате запроса к серверу
     */
    protected void save(JSONObject data) {
        SettingsProvider settings = new SettingsProvider(mContext);
        settings.setOprions(data);
    }

    /**
     * Загружает параметры такси из json в переменную mOptions
     * @param data json содержащий параметры такси
     */
    private void loadFromJson(JSONObject data) {
        // Keys are read one at a time. If one is missing or not a boolean, the setters already
        // called keep their new values, and the rest keep their old or default ones.
        try {
            mOptions.setCarPhotoAllowed(data.getBoolean(ApiConst.CAR_PHOTO_ALLOWED_FIELD));
            mOptions.setDestinationRequired(data.getBoolean(ApiConst.DESTINATION_REQUIRED_FIELD));
            // The server key is "use_flat", while the field is mUseApartment.
            mOptions.setUseApartment(data.getBoolean(ApiConst.USE_APARTMENT_FIELD));
            mOptions.setUseDestination(data.getBoolean(ApiConst.USE_DESTINATION_FIELD));
            mOptions.setUseStops(data.getBoolean(ApiConst.USE_STOPS_FIELD));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Предоставление доступа к параметрам такси
     * @return Параметры такси
     */
    public Options getOptions() {
        // The same mutable Options object is returned on every call, so callers see later
        // loadFromJson changes.
        return mOptions;
    }
}
