package de.lorvenix.gba.component.sportausweis;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.gba.component.loaders.LoadComponentExceptionWrapper;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.component.dsa.DSAWS_IDCardInstance;

import io.paperdb.Paper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Form for registering a sportausweis card. It prefills from the Paper cache, posts a load event,
 * and closes once the registration succeeds.
 */
public class DSARegisterActivity extends AppCompatActivity {

	GbaApplication appContext;

	EditText mCardId;
	EditText mBirthday;
	EditText mZipCode;
	FloatingActionButton mChangeDate;
	String componentRef;

	String cardId = "";
	String birthdayStr = "";
	String zipcode = "";

	/**
	 * Defaults to now. The date picker opens at this value.
	 */
	Date birthday = new Date();

	/**
	 * This is the wire format sent to the backend and the format of the cached birthday, e.g.
	 * "1990-05-17". It is separate from the locale-dependent format shown to the user.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    TextView errorText;

    /**
	 * Show dialog to enter data to register own sportausweis card app instance in backend
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.sportausweis_register);

		appContext = (GbaApplication) getApplicationContext();

		// Registration is removed after a successful registration, or when the form is closed.
		appContext.getEventBus().register(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setBackgroundColor(appContext.getAppColor());
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		componentRef = getIntent().getStringExtra("componentRef");

		// read idcard extra info from cache if available

		DSAWS_IDCardInstance idCard = Paper.book("dsaCard")//
				.read(componentRef);

		mCardId = (EditText) findViewById(R.id.dsaTxtCardId);

		mBirthday = (EditText) findViewById(R.id.dsaTxtBirthday);

		// Sportausweis card id via camera preview scan
		FloatingActionButton scanQRCodeButton = (FloatingActionButton) findViewById(R.id.dsaBtnScanQR);

		scanQRCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				IntentIntegrator intentIntegrator = new IntentIntegrator(DSARegisterActivity.this);

				// Only ITF barcodes are accepted for the card id.
				intentIntegrator.setDesiredBarcodeFormats(Collections.singletonList("ITF"));

				intentIntegrator.setPrompt("");

				intentIntegrator.initiateScan();

			}

		});

		FloatingActionButton addCardButton = (FloatingActionButton) findViewById(R.id.dsaRegisterButton);

		addCardButton.setBackgroundColor(appContext.getAppColor());

		addCardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doRegister();

			}

		});

		errorText = (TextView) findViewById(R.id.dsaError);

		errorText.setText("");
		errorText.setVisibility(View.INVISIBLE);

		mChangeDate = (FloatingActionButton) findViewById(R.id.dsaBtnBirthday);

		mChangeDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				new DatePickerFragment(DSARegisterActivity.this).show(getFragmentManager(), "datePicker");

			}

		});

		mZipCode = (EditText) findViewById(R.id.dsaTxtZip);

		mZipCode.setText(zipcode);

		if (idCard != null) {

			// fill entered values
			mCardId.setText(idCard.getCardInfo().id);

			try {

				// parse previously entered birthdate
				birthday = dateFormat.parse(idCard.getOwnerInfo().birthday);

				setDate();

			} catch (Exception ignore) {
			}

			mZipCode.setText(idCard.getOwnerInfo().postal_code);

		}

	}

	private void doRegister() {

		setProgressBarIndeterminateVisibility(true);

		DateFormat formatWithValidation;

		try {

      mBirthday.setError(null);

			// The field is re-parsed in the locale format with strict parsing, so text the user
			// typed in is validated too. On failure nothing is sent.
			formatWithValidation = DateFormat.getDateInstance();
			formatWithValidation.setLenient(false);

			birthday = formatWithValidation.parse(mBirthday.getText().toString());

			setDate();

		} catch (Exception e) {

      mBirthday.setError("ungültiges Datum!"); // set the error message

			return;

		}

		// post event that component to fetch has to be fetched according to
		// mandant/component ref

		LoadComponentEvent event = new LoadComponentEvent(DSAWS_IDCardInstance.class, componentRef);

		// The argument order is card id, birthday in yyyy-MM-dd, then zip code.
		event.args.add(mCardId.getText());
		event.args.add(birthdayStr);
		event.args.add(mZipCode.getText());

        appContext.getEventBus().post(event);
	}

	@Override
	protected void onResumeFragments() {

		super.onResumeFragments();

	}

	/**
	 * Keeps both forms of the same date in sync: birthdayStr for sending, and the field in locale
	 * format for display.
	 */
	private void setDate() {

		final java.text.DateFormat dateFormat = DateFormat.getDateInstance();

		birthdayStr = this.dateFormat.format(birthday);

		mBirthday.setText(dateFormat.format(birthday));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		DSARegisterActivity parent;

		public DatePickerFragment() {
		}

		/**
		 * A fragment recreated through the no-argument constructor takes the activity it is
		 * attached to as its parent in onCreateDialog.
		 */
		public DatePickerFragment(DSARegisterActivity parent) {
			this.parent = parent;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current birthday as the default date in the picker
			final Calendar c = Calendar.getInstance();

			parent = (DSARegisterActivity) getActivity();

			c.setTime(parent.birthday);

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			Calendar c = Calendar.getInstance();

			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, month);
			c.set(Calendar.DAY_OF_MONTH, day);

			parent.birthday = c.getTime();

			parent.setDate();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Cancelled scans are ignored.
		if (resultCode != RESULT_OK) {

			return;
		}

		// IntentIntegrator.initiateScan starts the scanner under REQUEST_CODE.
		if (requestCode == IntentIntegrator.REQUEST_CODE) {

			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			String qrCodeContent = scanResult.getContents();
			
			if (scanResult.getContents() == null) { // nothing scanned
				
				return ;
			
			}

			mCardId.setText(qrCodeContent);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appContext.getEventBus().unregister(this);
	}

	public void onEventMainThread(LoadComponentExceptionWrapper ex) {

		setProgressBarIndeterminateVisibility(false);

		new AlertDialog //
                .Builder(DSARegisterActivity.this) //
                .setMessage(getString(R.string.dsa_msg_registration_problem)) //
                .setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }

                }).show();

	}

	/**
	 * Listen for DSA (Instance) being fetched from server (a new DSA instance was registered via restservice call).
	 * Show registration errors, or report the successful registration and close the form.
	 * 
	 * @param idCardInstance
	 */
	public void onEventMainThread(DSAWS_IDCardInstance idCardInstance) {

		appContext.showGlobalProgress(false);

		// A registration error keeps the form open and shows the server message.
		if (idCardInstance.getRegistrationError() != null) {

			// show errors received in registration call of entered data
			// keep form open for another registration attempt
			errorText.setText(idCardInstance.getRegistrationError());
			errorText.setVisibility(View.VISIBLE);

			return;
		}

		// registration successful

    ComponentActivator.ComponentActivatorResponse response = new ComponentActivator.ComponentActivatorResponse();

        response.success = true;
        // Marks the success response as quiet for its listeners.
        response.quiet = true;
		// notify listeners that the registration succeeded
        appContext.getEventBus().post(response);

		appContext.showToast(this, getString(R.string.dsa_msg_registration_success), Gravity.CENTER);
		
		// Unregistering before finish stops further instance events from reaching the closing
		// form.
		appContext.getEventBus().unregister(this);
		
		finish();

	}

}
