/*
 * Shared constants for the taxi caller API: result codes, a timestamp pattern, the JSON keys and
 * query parameter names used in requests and replies, and the order state values the server
 * reports.
 */
package ru.zenrenix.tmtaxicaller.id0811;

public class ApiConst {
    /**
     * NETWORK_ERROR equals the -1 that ApiCaller reports when no reply or no code field arrives;
     * the others are codes for failed authorization steps.
     */
    public static final int NETWORK_ERROR = -1,
            AUTH_ERROR = 100,
            INVALID_PHONE_NUMBER = 101,
            INVALID_AUTH_CODE = 102,
            TOO_OLD_AUTH_CODE = 103;

    /**
     * A date-time pattern of fourteen digits with no separators, year first and seconds last.
     */
    public static final String DATE_TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * Some names share a value, such as CODE_FIELD and CODE_PARAM, or ORDER_ID_FIELD and
     * ORDER_ID_PARAM, so either names the same key; ApiCaller builds its query strings with the
     * FIELD forms.
     */
    public static final String CODE_FIELD = "code",
            DESCRIPTION_FIELD = "descr",
            AUTH_TOKEN_FIELD = "auth_token",
            SERVER_TIME_FIELD = "server_time",

            //Параметры клиента
            PHONE_FIELD = "phone",
            NAME_FIELD = "name",
            EMAIL_FIELD = "email",
            ORDER_TIME_FIELD = "source_time",
            ORDER_TIME_IS_NOW_FIELD = "source_time_is_now",
            CAR_PHOTO_ALLOWED_FIELD = "car_photo_allowed",
            CREW_GROUP_PARAM = "crew_group",
            DRIVER_NAME_FIELD = "driver_name",
            DRIVER_PHONE_FIELD = "driver_phone",
            COMMENT_PARAM = "comment",
            RATING_PARAM = "rating",
            ORDER_STATISTICS_OBJECT = "bill",
            TAX_FIELD = "sum",
            TRIP_DISRANCE_FIELD = "trip_distance",
            TRIP_TIME_FIELD = "trip_time",

            //Параметры запросов
            CODE_PARAM = "code",
            PHONE_PARAM = "phone",
            ORDER_ID_PARAM = "order_id",

            //Состояние заказа
            ORDER_STATE_FIELD = "state",

            //Данные заказа
            FROM_ADDRESS_FIELD = "source",

            //Результаты запроса создания заказа
            ORDER_ID_FIELD = "order_id",

            //Массив групп машин
            CREW_GROUPS_ARRAY = "crew_groups",

            //Массив свойств машин
            CREW_PROPS_ARRAY = "crew_props",

            //Услуги
            REQUIREMENTS_ARRAY = "requirements",

            //Список заказов
            ORDERS_ARRAY = "orders",

            //Список новостей
            NEWS_ARRAY = "news",

            //Данные для экрана тарифов
            RATES_FIELD = "tariffs",

            //Данные для экрана адреса конторы
            ADDRESS_FIELD = "address",
            SITE_FIELD = "url",

            //Данные для экрана новостей
            VERSION_FIELD = "version",
            DATA_OBJECT = "data",
            HEADER_FIELD = "header",
            BODY_FIELD = "body",

            //Адреса
            ADDRESSES_ARRAY = "addresses",
            ID_FIELD = "id",
            LATITUDE_FIELD = "lat",
            LONGITUDE_FIELD = "lon",

            //Данные машины
            CAR_COLOR_FIELD = "car_color",
            CAR_MARK_FIELD = "car_mark",
            CAR_MODEL_FIELD = "car_model",
            CAR_NUMBER_FIELD = "car_number",

            //Время создания заказа
            CREATE_TIME_FIELD = "create_time";

    //Данные бригады
    public static final String
            CREW_INFO_OBJECT = "crew_info",
            CREW_ASSIGNED_ORDER_STATE = "crew_assigned",
            CREW_AT_PLACE_ORDER_STATE = "crew_at_place",
            CLIENT_INSIDE_ORDER_STATE = "client_inside",
            FINISHED_ORDER_STATE = "finished",
            ABORTED_ORDER_STATE = "aborted",
            CREW_ID_FIELD = "crew_id",
            NEW_ORDER_STATE = "new";

    /**
     * One constant name differs from its wire value: USE_APARTMENT_FIELD is sent and read as
     * use_flat.
     */
    public static final String
            USE_DESTINATION_FIELD = "use_destination",
            DESTINATION_REQUIRED_FIELD = "destination_required",
            USE_STOPS_FIELD = "use_stops",
            USE_APARTMENT_FIELD = "use_flat";
}
