/*
 * Shows the office's name, phone, site, email and description from OfficeInfoCache. Tapping the
 * phone, site or email field opens the dialer, a browser or a mail app. Fields are filled and
 * click handlers attached only when the cache already holds data; otherwise the views keep their
 * layout contents and get no handlers. Up closes the screen.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.holoeverywhere.app.Activity;

public class OfficeInfoActivity extends Activity {
    private TextView mSiteText;
    private TextView mPhoneText;
    private TextView mEmailText;
    private TextView mNameText;
    private TextView mDescriptionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.app_icon);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_taxi_info);

        setupControls();
    }

    private void setupControls() {
        mNameText = (TextView)findViewById(R.id.nameText);
        mPhoneText = (TextView)findViewById(R.id.phoneText);
        mSiteText = (TextView)findViewById(R.id.siteText);
        mEmailText = (TextView)findViewById(R.id.emailText);
        mDescriptionText = (TextView)findViewById(R.id.descriptionText);

        OfficeInfoCache infoProvider = OfficeInfoCache.instance(this);
        // The listener runs synchronously inside get, and only when the cache is loaded; the rates
        // it receives are not shown here.
        infoProvider.get(new ApiWrapper.OfficeInfoListener() {
            @Override
            public void onResult(String name, String phone,
                    String site, String email, String description, String rates) {
                mNameText.setText(name);
                mPhoneText.setText(phone);
                mSiteText.setText(site);
                mEmailText.setText(email);
                mDescriptionText.setText(description);

                // Handlers are attached after the texts are set, since each one reads its view's
                // text at click time.
                setupHandlers();
            }
        });
    }

    protected void setupHandlers() {
        mPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user places the
                // call.
                String number = "tel:" + mPhoneText.getText();
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
                try {
                    startActivity(phoneIntent);
                } catch (ActivityNotFoundException ex) {
                    MessageProvider.showMesage(OfficeInfoActivity.this, R.string.errorNoPhoneClientFound);
                }
            }
        });

        mSiteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String site = mSiteText.getText().toString();
                // The text is used as the URI unchanged; without a scheme no browser may match,
                // and the error message then names the site.
                Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(site));
                try {
                    startActivity(siteIntent);
                } catch (ActivityNotFoundException ex) {
                    MessageProvider.showMesage(OfficeInfoActivity.this, R.string.errorNoBrowserFound, site);
                }
            }
        });

        mEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // EXTRA_EMAIL takes an array of recipient addresses; the message/rfc822 type keeps
                // the choice to apps that handle email.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mEmailText.getText().toString()});
                emailIntent.setType("message/rfc822");
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException ex) {
                    MessageProvider.showMesage(OfficeInfoActivity.this, R.string.errorNoEmailClientFound);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.common, menu);

        CommonMenuHandler.set(this, menu, R.id.aboutOffice);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up (home) item finishes this screen; every other item goes to the base class.
        boolean overrided = item.getItemId() == android.R.id.home;

        if (!overrided) {
            overrided = super.onOptionsItemSelected(item);
        } else {
            finish();
        }

        return overrided;
    }


}
