package ru.zenrenix.tmtaxicaller.id0811;

/**
 * The crew assigned to an order: its id, car, driver and last known position.
 */
public class CrewInfo {

    /**
     * The car of a crew; two cars are equal when all their fields are, so the car of a freshly
     * fetched order can be compared with the one seen before.
     */
    public static class Car {
        private String mColor;
        private String mMark;
        private String mModel;
        private String mNumber;

        public void setColor(String color) {
            mColor = color;
        }

        public void setMark(String mark) {
            mMark = mark;
        }

        public void setModel(String model) {
            mModel = model;
        }

        public void setNumber(String number) {
            mNumber = number;
        }

        /**
         * Mark, model, colour and number, the fields that are set, e.g. "Kia Rio, белый, А123ВС 77".
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (String part : new String[] { join(mMark, mModel), mColor, mNumber }) {
                if (part != null && part.length() > 0) {
                    if (builder.length() > 0) builder.append(", ");
                    builder.append(part);
                }
            }
            return builder.toString();
        }

        private static String join(String first, String second) {
            return first == null ? second : second == null ? first : first + " " + second;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Car)) return false;
            Car car = (Car) other;
            return same(mColor, car.mColor) && same(mMark, car.mMark) && same(mModel, car.mModel)
                    && same(mNumber, car.mNumber);
        }

        private static boolean same(String first, String second) {
            return first == null ? second == null : first.equals(second);
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }
    }

    public static class Driver {
        private String mName;
        private String mPhone;

        public void setName(String name) {
            mName = name;
        }

        public void setPhone(String phone) {
            mPhone = phone;
        }
    }

    private int mId;
    private final Car mCar = new Car();
    private final Driver mDriver = new Driver();
    private double mLatitude;
    private double mLongitude;

    public void setId(int id) {
        mId = id;
    }

    public Car getCar() {
        return mCar;
    }

    public Driver getDriver() {
        return mDriver;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
}
