package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.actionbarsherlock.view.Menu;

import java.util.GregorianCalendar;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Представляет окно отображения статуса выбранного заказа
 */
public class OrderInfoActivity extends Activity {

    MapFragment mMapFragment;

    // Id заказа
    private String mOrderId;

    // Информация о заказе
    private Order mOrder;

    // Таймер ожидания экипажа
    private TextView mTimerText;

    // Нужно ли показывать экипаж на карте
    private boolean mIsMapReadyToCarShowing = false;

    // Флаг для вызова setupTimers (результаты сервиса не запускают цикл дважды, onResume его перезапускает)
    private boolean mIsTimersSetted = false;
    // Окно активно (между onResume и onPause)
    private boolean mIsRunning = false;
    // Обработчик потока пользовательского интерфейса
    // для организации очереди циклических сообщений
    private final Handler mUiHandler = new Handler();

    // Координаты маркера, отображающего местоположение клиента
    private double mPreviousLatitude = 0;
    private double mPreviousLongitude = 0;

    // Отображение панели с рейтингом заказа
    private View mOrderRatingsPanel;

    private boolean mOrderRated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Установка темы
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        // Иконка строки действий
        getSupportActionBar().setIcon(R.drawable.app_icon);

        setContentView(R.layout.activity_order_info);

        // Получение идентификатора активного заказа
        mOrderId = getIntent().getExtras().getString("order_id");

        // Интерфейс таймера ожидания экипажа
        mTimerText = (TextView) findViewById(R.id.waitTimer);

        // Функция выполняет составление интерфейса карты
        setupMap();

        // Если заказ еще не завершен или не отменен
        if (isOrderActive())
            // Настройка сервиса
            setupService();
        else
            updateOrderInfo();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Проверяет является ли заказ активным
     */
    private boolean isOrderActive() {

        // Получение информации о заказе
        mOrder = OrderList.get(mOrderId);
        // A missing order counts as active, so the service is started to fetch it instead of
        // updateOrderInfo running with a null mOrder.
        return (mOrder == null) ||
                (!mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE) && !mOrder.getState().getCode().equals(ApiConst.ABORTED_ORDER_STATE));
    }

    /**
     * Возвращает к списку заказов
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ExistingOrdersActivity.setNeedGoToOrderList(true);
    }

    /**
     * Останавливает работу цикла обновления информации о заказе
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsRunning = false;
    }

    /**
     * Разрешает работу цикла обновления информации о заказе и
     * закрывает экран, если сервис завершился с ошибкой
     */
    @Override
    public void onResume() {
        super.onResume();
        // mIsRunning gates the update loop in setupTimers, so it must be set before any queued run
        // happens.
        mIsRunning = true; // Запуск обновления в onResume и остановка в onPause
        // The loop ended in onPause starts again once it has been set up; a run still queued is
        // replaced, so that one loop runs.
        if (mIsTimersSetted) {
            mUiHandler.removeCallbacksAndMessages(null);
            setupTimers();
        }
        if (OrderInfoService.isCloseForError())
            finish();
        else
            ExistingOrdersActivity.setNeedGoToOrderList(false);
    }

    /**
     * Цикл обновления информации о заказе раз в секунду
     */
    protected void setupTimers() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Once mIsRunning is false, the runnable stops reposting itself and the one-second
                // loop ends.
                if (mIsRunning) {
                    updateOrderInfo();
                    mUiHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Запускает сервис отслеживания заказа
     */
    private void setupService() {
        Intent intent = new Intent(this, OrderInfoService.class);
        int id = 0;
        try {
            // A non-numeric id falls back to request code 0 for the pending result. The string id
            // is still what the service receives.
            id = Integer.parseInt(mOrderId);
        } catch (Exception e) {
        }
        intent.putExtra("id", mOrderId);
        // The service reports back through this pending result, which arrives in onActivityResult
        // with the codes handled there.
        intent.putExtra(OrderInfoService.PENDING_INTENT_PARAM, createPendingResult(id, new Intent(), 0));
        startService(intent);
    }

    /**
     * Обрабатывает результаты от сервиса:
     * 0 - обновить информацию о заказе и запустить цикл обновления,
     * 1 - закрыть окно
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            //  Коды действий
            case 0:
                // The order is fetched again because the service may have replaced it in
                // OrderList.
                mOrder = OrderList.get(mOrderId);
                if (mOrder != null) {
                    updateOrderInfo();
                    // The flag keeps repeated service results from starting several parallel
                    // update loops.
                    if (!mIsTimersSetted) {
                        setupTimers();
                        mIsTimersSetted = true;
                    }
                }
                break;
            case 1:
                finish();
                break;
        }
    }

    /**
     * Настраивает карту
     */
    private void setupMap() {
        mMapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mMapFragment.stopListenMyLocation();
    }

    /**
     * Формирует меню окна с общими пунктами
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.common, menu);
        CommonMenuHandler.set(this, menu, -1);

        return true;
    }

    /**
     * Обновляет экран информации о заказе в зависимости от состояния заказа:
     * положение клиента и экипажа на карте, подсказку, данные машины, таймер,
     * адрес подачи, кнопки и итоги завершенной поездки
     */
    private void updateOrderInfo() {

        String state = mOrder.getState().getCode();

        // The car is shown only while a crew is bound to the order. updateCarLocation reads this
        // flag, so it must be set first.
        mIsMapReadyToCarShowing = state.equals(ApiConst.CLIENT_INSIDE_ORDER_STATE) || state.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || state.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE);

        boolean isMapReadyToMyLocationShowing = true;

        if (state.equals(ApiConst.CLIENT_INSIDE_ORDER_STATE) || state.equals(ApiConst.FINISHED_ORDER_STATE)) {
            isMapReadyToMyLocationShowing = false;
        }

        if (isMapReadyToMyLocationShowing) {
            double latitude = mOrder.getFrom().getLatitude();
            double longitude = mOrder.getFrom().getLongitude();
            // The all-zero pair is treated as "no coordinates". The marker moves when either
            // coordinate differs from the last ones shown.
            if ((latitude != 0 || longitude != 0) && (latitude != mPreviousLatitude || longitude != mPreviousLongitude)) {
                mMapFragment.setMyLocationPosition(new GeoPoint(latitude, longitude));
                mPreviousLatitude = latitude;
                mPreviousLongitude = longitude;
            }
        } else {
            // In client_inside and finished states the own-location tracking is stopped, since the
            // client is in the car or the trip is over.
            mMapFragment.stopListenMyLocation();
        }

        updatePromptString();
        updateCarInfo();
        updateTimerString();
        updateFromAddress();
        updateButtons();
        updateFinshedOrderInfo();
    }

    private void updateFromAddress() {

        String state = mOrder.getState().getCode();

        TextView fromAddress = (TextView) findViewById(R.id.fromAddress);
        ViewUtils.setViewVisible(fromAddress, state.equals(ApiConst.NEW_ORDER_STATE) || state.equals(OrderState.NEW_STARTED_ORDER_STATE) || state.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || state.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE) );
        // The text is set even while the view is hidden, so it is current when the state makes it
        // visible.
        fromAddress.setText(getString(R.string.orderFromAddress) + " " + mOrder.getFrom().toString());
    }

    private void updateButtons() {

        String state = mOrder.getState().getCode();

        View orderActions = findViewById(R.id.orderActions);
        ViewUtils.setViewVisible(orderActions, state.equals(ApiConst.NEW_ORDER_STATE) || state.equals(OrderState.NEW_STARTED_ORDER_STATE) || state.equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || state.equals(ApiConst.CREW_AT_PLACE_ORDER_STATE));

        final View callButton = findViewById(R.id.callButton);
        // getDriverPhone() is null for both missing and empty numbers, so the call button is
        // hidden in both cases.
        boolean isPhoneAvailable = mOrder.getDriverPhone() != null;
        ViewUtils.setViewVisible(callButton, isPhoneAvailable);
        if (isPhoneAvailable) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The number is read at click time, so a phone changed by a later update is
                    // the one dialed.
                    String uri = "tel:" + mOrder.getDriverPhone();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }

        View rejectButton = findViewById(R.id.rejectButton);
        rejectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Rejection first asks for confirmation. rejectOrder is called after the user
                // confirms.
                new ConfirmOrderReject().show(getSupportFragmentManager());
            }
        });
    }

    public void rejectOrder() {
        ApiWrapper.rejectOrder(OrderInfoActivity.this, mOrder.getId(), new ApiWrapper.OrderRejectListener() {
            @Override
            public void onResult() {
                // The screen closes only after the server confirms the rejection.
                finish();
            }
        });
    }

    private void updateFinshedOrderInfo() {

        View finishedOrderInfo = findViewById(R.id.finishedOrderInfo);

        boolean isVisible = mOrder.getState().getCode().equals(ApiConst.FINISHED_ORDER_STATE);

        ViewUtils.setViewVisible(finishedOrderInfo, isVisible);

        mOrderRatingsPanel = finishedOrderInfo.findViewById(R.id.orderRatingsPanel);
        // The rating panel is hidden once a rating is sent, and whenever the order is not
        // finished.
        ViewUtils.setViewVisible(mOrderRatingsPanel, !mOrderRated & isVisible);


        if (isVisible) {
            TextView view = (TextView) finishedOrderInfo.findViewById(R.id.taxInfo);
            view.setText(getString(R.string.tripTaxFormat, mOrder.getStatistics().getTax()));

            view = (TextView) finishedOrderInfo.findViewById(R.id.timeInfo);
            view.setText(getString(R.string.trimTimeFormat, mOrder.getStatistics().getTimeAsString()));

            view = (TextView) finishedOrderInfo.findViewById(R.id.distanceInfo);
            view.setText(getString(R.string.tripDistanceFormat, mOrder.getStatistics().getDistance()));
        }
    }

    /**
     * Отображает подсказку о статусе заказа
     */
    private void updatePromptString() {

        TextView promptView = (TextView) findViewById(R.id.waitPrompt);

        promptView.setText(mOrder.getState().getDesription());
    }

    private void updateCarInfo() {

        TextView carInfo = (TextView) findViewById(R.id.carInfo);

        boolean isVisible = mOrder.getState().getCode().equals(ApiConst.CREW_ASSIGNED_ORDER_STATE) || mOrder.getState().getCode().equals(ApiConst.CREW_AT_PLACE_ORDER_STATE);

        if (isVisible) {
            carInfo.setText(mOrder.getCrewInfo().getCar().toString());
        }

        ViewUtils.setViewVisible(carInfo, isVisible);

        updateCarLocation();
    }

    /**
     * Убирает маркер клиента, когда клиент сел в машину или заказ завершен,
     * и показывает положение экипажа на карте
     */
    private void updateCarLocation() {

        String orderStateCode = mOrder.getState().getCode();

        if (orderStateCode.equals(ApiConst.CLIENT_INSIDE_ORDER_STATE) || orderStateCode.equals(ApiConst.FINISHED_ORDER_STATE) || orderStateCode.equals(ApiConst.ABORTED_ORDER_STATE)) {
            mMapFragment.removeMyLocation();
        }

        if (mIsMapReadyToCarShowing) {
            CrewInfo ci = mOrder.getCrewInfo();
            // A zero latitude or zero longitude is taken as no crew position, and the car marker
            // is left where it was.
            if (ci.getLatitude() != 0 && ci.getLongitude() != 0) {
                GeoPoint carPoint = new GeoPoint(ci.getLatitude(), ci.getLongitude());
                mMapFragment.setCarPoint(carPoint);
            }
        }
    }

    /**
     * Обновляет таймер поиска экипажа (прошедшее или оставшееся время),
     * в остальных состояниях заказа скрывает его
     */
    private void updateTimerString() {

        boolean isVisible = mOrder.getState().getCode().equals(ApiConst.NEW_ORDER_STATE) || mOrder.getState().getCode().equals(OrderState.NEW_STARTED_ORDER_STATE) || mOrder.getState().getCode().equals(ApiConst.CREW_ASSIGNED_ORDER_STATE);

        ViewUtils.setViewVisible(mTimerText, isVisible);

        if (isVisible) {
            // Elapsed seconds since the order time. A negative value means the time is still
            // ahead, and it is shown as remaining. For example, now 12:00:00 and order 12:05:00
            // gives -300, shown as 300 s remaining.
            long timeSpanInSeconds = (new GregorianCalendar().getTime().getTime() - mOrder.getTime().getValue().getTime()) / DateTimeUtils.MSECS_PER_SECOND;
            int resId = R.string.searchCrewTimerElapsedFormat;
            if (timeSpanInSeconds < 0) {
                timeSpanInSeconds = -timeSpanInSeconds;
                resId = R.string.searchCrewTimerRemainingFormat;
            }

            mTimerText.setText(getString(resId, DateTimeUtils.formatTimeSpan(timeSpanInSeconds)));
        }
    }

    public void handleSendFeedback(View view) {
        int rating = 0;

        // Only the three smile views map to a rating (5, 3, 1). Any other view leaves 0 and sends
        // nothing.
        switch (view.getId()) {
            case R.id.smilePlus:
                rating = 5;
                break;
            case R.id.smileNeutral:
                rating = 3;
                break;
            case R.id.smileMinus:
                rating = 1;
                break;
        }

        if (rating != 0) {
            ApiWrapper.sendFeedback(OrderInfoActivity.this, mOrder.getId(), rating);
            // The panel is hidden right after sending, without waiting for a server answer.
            mOrderRated = true;
            updateFinshedOrderInfo();
        }
    }
}
