/*
 * Represents the pickup address. On top of the base Address it keeps the entrance, the apartment
 * and an order comment, each taken from the user's typing through text watchers that write into
 * this object. When a view is bound, the stored values are put back into the fields. The apartment
 * field appears only if the cached options enable it. toString adds the entrance and apartment to
 * the base text.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;

import org.holoeverywhere.widget.EditText;

public class FromAddress extends Address implements OrderPart {

    /**
     * Stays null until the comment field is edited, so getComment can return null.
     */
    private String mComment;

    private String mEntrance;

    private String mApartment;

    /**
     * Each watcher is an inner class, and every edit overwrites the enclosing object's field with
     * the whole current text.
     */
    public class EntranceWatcher extends CustomTextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            mEntrance = s.toString();
        }

    }

    public class ApartmentWatcher extends CustomTextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            mApartment = s.toString();
        }

    }

    public class CommentTextWatcher extends CustomTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            mComment = s.toString();
        }
    }

    public FromAddress(Context context) {
        super(context);
    }

    public FromAddress(Context context, String value) {
        super(context, value);
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.fromAddressTitle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.list_item_from_address;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());

        // Null or empty parts are skipped. With entrance "3" and an empty apartment, only the
        // entrance format is appended.
        if ((mEntrance != null) && (mEntrance.length() > 0)) {
            builder.append(mContext.getString(R.string.addEntranceFormat, mEntrance));
        }

        if ((mApartment != null) && (mApartment.length() > 0)) {
            builder.append(mContext.getString(R.string.addApartmentFormat, mApartment));
        }

        return builder.toString();
    }

    @Override
    public void setupControlsChangeListeners(View view) {
        super.setupControlsChangeListeners(view);

        EditText sourceEdit = (EditText) view.findViewById(R.id.sourceEdit);
        // The source field is shown here but disabled, so it can't be typed into.
        sourceEdit.setEnabled(false);

        EditText apartmentEdit = (EditText) view.findViewById(R.id.apartmentEdit);

        EditText entranceEdit = (EditText) view.findViewById(R.id.entranceEdit);
        // The text is set before the watcher is attached, so a recycled or rebuilt view shows the
        // values already stored.
        entranceEdit.setText(mEntrance);
        entranceEdit.addTextChangedListener(new EntranceWatcher());

        OptionsCache options = OptionsCache.instance(mContext);

        if (options.getOptions().isUseApartment()) {
            apartmentEdit.setText(mApartment);
            apartmentEdit.addTextChangedListener(new ApartmentWatcher());
            apartmentEdit.clearFocus();
        } else {
            // When apartments are off, the field is hidden and its layout weight is zeroed, so it
            // takes no share of the row's remaining space. No watcher is attached to it in this
            // case.
            ViewUtils.setViewVisible(apartmentEdit, false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) apartmentEdit.getLayoutParams();
            params.weight = 0;
        }

        EditText orderCommentEdit = (EditText) view.findViewById(R.id.orderCommentEdit);
        // Filled before the watcher is attached, like the entrance, so a rebuilt view shows the
        // comment that will be sent.
        orderCommentEdit.setText(mComment);
        orderCommentEdit.addTextChangedListener(new CommentTextWatcher());
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    public String getComment() {
        return mComment;
    }

}
