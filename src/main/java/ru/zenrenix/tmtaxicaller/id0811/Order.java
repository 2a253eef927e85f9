package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;

/**
 * Класс описывает заказ такси.
 * Содержит различные элементы информации, такие как адрес (from), место назначения (to),
 * промежуточные остановки (stopover), информации о машине и т.д.
 */
public class Order {

    private String mId;
    private String mDriverPhone = null;

    // Адрес подачи
    private FromAddress mFrom;
    // Адрес назначения
    private ToAddress mTo;

    // Информация о промежуточных остановках
    private StopOver mStopOver;
    // Время
    private OrderTime mTime;
    // Информация о заказанном экипаже
    private OrderedCrewInfo mOrderedCrewInfo;
    // Статус заказа
    private OrderState mState;
    // Информация об экипаже
    private final CrewInfo mCrewInfo;
    // Статистика поездки
    private final OrderStatistics mStatistics;

    // Части заказа
    private OrderPart[] mParts = null;

    /**
     * Конструктор
     * Создает информацию об адресах, информацию об экипаже, информацию о статусе заказа,
     * информацию о времени поля, информацию о статистике поездки
     */
    public Order(Context context) {

        // All parts are created here and never replaced, so the part array built later by
        // makeParts stays valid.
        mFrom = new FromAddress(context);
        mTo = new ToAddress(context);
        mStopOver = new StopOver(context);
        mTime = new OrderTime(context);
        mOrderedCrewInfo = new OrderedCrewInfo(context);
        // The state is given the time part, so it depends on mTime existing first.
        mState = new OrderState(context, mTime);
        mCrewInfo = new CrewInfo();
        mStatistics = new OrderStatistics();
    }

    /**
     * Возвращает информацию об адресе, с которого вызван экипаж
     * @return информация об адресе
     */
    public FromAddress getFrom() {
        return mFrom;
    }

    /**
     * Возвращает информацию об адресе, куда должен доехать экипаж
     * @return информация об адресе
     */
    public ToAddress getTo() {
        return mTo;
    }

    /**
     * Возвращает информацию о начальном адресе в виде строки.
     */
    @Override
    public String toString() {
        return getFrom().toString();
    }

    /**
     * Возвращает информацию о промежуточных остановках
     * @return Информация о промежуточных остановках
     */
    public StopOver getStopOver() {
        return mStopOver;
    }

    /**
     * Возвращает время заказа
     * @return Время заказа
     */
    public OrderTime getTime() {
        return mTime;
    }

    /**
     * Возвращает информацию об экипаже
     * @return Информация об экипаже
     */
    public CrewInfo getCrewInfo() {
        return mCrewInfo;
    }

    /**
     * Возвращает информацию о заказанном экипаже
     * @return информация о заказанном экипаже
     */
    public OrderedCrewInfo getOrderedCrewInfo() {
        return mOrderedCrewInfo;
    }

    /**
     * Возвращает объект, содержащий статистики заказа
     * @return Объект, содержащий статистики заказа
     */
    public OrderStatistics getStatistics() {
        return mStatistics;
    }

    /**
     * Запись адреса подачи, остановок, адреса назначения, времени заказа
     * и информации о заказанном экипаже в массив частей заказа
     */
    private void makeParts() {

        // The array is built lazily once. Its order (from, stops, to, time, crew) decides what
        // getPart and the *PartIndex methods return. For example, getToPartIndex() is 2.
        if (mParts == null) {

            OrderPart[] parts = {
                    mFrom,
                    mStopOver,
                    mTo,
                    mTime,
                    mOrderedCrewInfo
            };

            mParts = parts;
        }
    }

    /**
     * Возвращает количество частей заказа, создавая массив частей при необходимости
     */
    public int getPartCount() {
        makeParts();
        return mParts.length;
    }

    /**
     * Возвращает часть заказа по порядковому номеру из mParts
     * @param index порядковый номер части заказа
     * @return элемент структуры по порядковому номеру
     */
    public OrderPart getPart(int index) {
        makeParts();
        // An index outside 0..getPartCount()-1 throws ArrayIndexOutOfBoundsException.
        return mParts[index];
    }

    /**
     * Возвращает Id заказа
     * @return Id заказа
     */
    public String getId() {
        return mId;
    }

    /**
     * Устанавливает Id заказа
     * @param id Id заказа
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Возвращает статус заказа
     * @return Статус заказа
     */
    public OrderState getState() {
        return mState;
    }

    // Индекс адреса назначения
    public int getToPartIndex() {
        makeParts();
        for (int i = 0; i < mParts.length; i++) {
            // Matched by reference, not equals(), so the result is the slot holding this very
            // object.
            if (mParts[i] == mTo)
                return i;
        }
        // -1 is returned only if the part is not in the array. With the current order this never
        // happens.
        return -1;
    }

    // Индекс адреса остановок
    public int getStopsPartIndex() {
        makeParts();
        for (int i = 0; i < mParts.length; i++) {
            if (mParts[i] == mStopOver)
                return i;
        }
        return -1;
    }

    // Индекс времени подачи экипажа
    public int getTimePartIndex() {
        makeParts();
        for (int i = 0; i < mParts.length; i++) {
            if (mParts[i] == mTime)
                return i;
        }
        return -1;
    }

    /**
     * Устанавливает телефон водителя
     * @param driverPhone Телефон водителя
     */
    public void setDriverPhone(String driverPhone) {
        // Callers can test getDriverPhone() != null alone to know whether a number exists.
        if (driverPhone == null || driverPhone.length() == 0)
            driverPhone = null; // Пустая строка хранится как null
        mDriverPhone = driverPhone;
    }

    public String getDriverPhone() {
        return mDriverPhone;
    }
}
