/*
 * Collects a bike name, an e-mail address entered twice and a PIN entered twice, and confirms the
 * address before handing them back to the caller. The confirm button checks a validation Form
 * built in onCreate. If the form is valid, the name and address are saved to shared preferences
 * and the web service is asked to mail a code. EmailValidationDialogActivity then asks the user
 * for that code. Its result arrives in onActivityResult, which either requests a new mail or sends
 * the code off to be checked. A correct code finishes this activity with RESULT_OK and the name,
 * email and pin extras. Any failure reopens the code popup with an error message.
 */
package it.zalvanex.bikeplus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.model.WebServicesConnector;

import roboguice.inject.InjectView;

import ua.org.zasadnyy.zvalidations.Field;
import ua.org.zasadnyy.zvalidations.Form;
import ua.org.zasadnyy.zvalidations.ValidationResult;
import ua.org.zasadnyy.zvalidations.validations.IsEmail;
import ua.org.zasadnyy.zvalidations.validations.NotEmpty;
import ua.org.zasadnyy.zvalidations.validations.Validation;

public class RegistrationDialogActivity extends BaseActivity { 
    /**
     * Request code that marks results coming back from EmailValidationDialogActivity in
     * onActivityResult.
     */
    private static final int EMAIL_VALIDATION_DIALOG_REQUEST_CODE = 13112;
    
    @InjectView(R.id.registrationdialog_back_btn)
    ImageButton backButton = null;

    @InjectView(R.id.registrationdialog_confirm_btn)
    ImageButton confirmButton = null;
    
    @InjectView(R.id.registrationdialog_back_btn_img)
    ImageView backButtonImg = null;

    @InjectView(R.id.registrationdialog_back_btn_lbl)
    TextView backButtonLbl = null;
    
    @InjectView(R.id.registrationdialog_confirm_btn_lbl)
    TextView confirmButtonLbl = null;
    
    @InjectView(R.id.registrationdialog_title_lbl)
    TextView title = null;
    
    @InjectView(R.id.registrationdialog_name_lbl)
    TextView nameLbl = null;
    
    @InjectView(R.id.registrationdialog_email_lbl)
    TextView emailLbl = null;
    
    @InjectView(R.id.registrationdialog_email_confirm_lbl)
    TextView emailConfirmLbl = null;
    
    @InjectView(R.id.registrationdialog_pin_lbl)
    TextView pinLbl = null;
    
    @InjectView(R.id.registrationdialog_pin_confirm_lbl)
    TextView pinConfirmLbl = null;
    
    @InjectView(R.id.registrationdialog_name_textfield)
    EditText nameTextField = null;
    
    @InjectView(R.id.registrationdialog_email_textfield)
    EditText emailTextField = null;
    
    @InjectView(R.id.registrationdialog_email_confirm_textfield)
    EditText emailConfirmTextField = null;
    
    @InjectView(R.id.registrationdialog_pin_textfield)
    EditText pinTextField = null;
    
    @InjectView(R.id.registrationdialog_pin_confirm_textfield)
    EditText pinConfirmTextField = null;

    /**
     * Built in onCreate; okButtonClick runs every field's checks through it.
     */
    private Form form = null;
    /**
     * Shared by the sending and validating steps. Each step replaces it with a new dialog, and its
     * callback dismisses whatever dialog the field holds when the reply arrives.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * Name of the private preference file that keeps the name and address between visits. Only
     * these two values are stored, never the PIN.
     */
    private static final String SHARED_PREFERENCES_SAVED_VALUES = "bikeplus.registration.saved_values";
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_dialog);
        this.analyticsScreenName = "RegistrationPage";
        
        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
        
        backButtonLbl.setTypeface(customFont);
        confirmButtonLbl.setTypeface(customFont);
        title.setTypeface(customFont);
        nameLbl.setTypeface(customFont);
        emailLbl.setTypeface(customFont);
        emailConfirmLbl.setTypeface(customFont);
        pinLbl.setTypeface(customFont);
        pinConfirmLbl.setTypeface(customFont);
        
        // Next-focus links form a loop: name, email, email confirm, pin, pin confirm, then back to
        // name.
        nameTextField.setNextFocusDownId(R.id.registrationdialog_email_textfield);
        nameTextField.setNextFocusForwardId(R.id.registrationdialog_email_textfield);
        emailTextField.setNextFocusDownId(R.id.registrationdialog_email_confirm_textfield);
        emailTextField.setNextFocusForwardId(R.id.registrationdialog_email_confirm_textfield);
        emailConfirmTextField.setNextFocusDownId(R.id.registrationdialog_pin_textfield);
        emailConfirmTextField.setNextFocusForwardId(R.id.registrationdialog_pin_textfield);
        pinTextField.setNextFocusDownId(R.id.registrationdialog_pin_confirm_textfield);
        pinTextField.setNextFocusForwardId(R.id.registrationdialog_pin_confirm_textfield);
        pinConfirmTextField.setNextFocusDownId(R.id.registrationdialog_name_textfield);
        pinConfirmTextField.setNextFocusForwardId(R.id.registrationdialog_name_textfield);        
        
        // Fill fields with saved values
        this.fillFieldWithSavedValues();
        
        form = new Form(this);
        form.addField( Field.using(nameTextField).validate( NotEmpty.build(this) ) );
        form.addField( Field.using(emailTextField).validate( NotEmpty.build(this) ).validate( IsEmail.build(this) ) );

        // Besides being non-empty and a valid address, the repeat must equal the first address,
        // ignoring case, or it fails with the "isn't same" message.
        form.addField( Field.using(emailConfirmTextField).validate( NotEmpty.build(this) ).validate( IsEmail.build(this) ).validate(new Validation() {
            public ValidationResult validate(Field field) {
                ValidationResult valResult;
                if ( emailTextField.getText().toString().equalsIgnoreCase(emailConfirmTextField.getText().toString()) ) {
                    valResult = ValidationResult.buildSuccess(emailConfirmTextField);
                } else {
                    String message = RegistrationDialogActivity.this.getString(R.string.registrationdialog_email_confirm_isnt_same);
                    valResult = ValidationResult.buildFailed(emailConfirmTextField, message);
                }
                return valResult;
            }
        }));
        form.addField( Field.using(pinTextField).validate( NotEmpty.build(this) ) );
        // The PIN repeat is accepted only when it matches the first PIN, compared with
        // equalsIgnoreCase.
        form.addField( Field.using(pinConfirmTextField).validate( NotEmpty.build(this) ).validate(new Validation() {
            public ValidationResult validate(Field field) {
                ValidationResult valResult;
                if ( pinTextField.getText().toString().equalsIgnoreCase(pinConfirmTextField.getText().toString()) ) {
                    valResult = ValidationResult.buildSuccess(pinConfirmTextField);
                } else {
                    String message = RegistrationDialogActivity.this.getString(R.string.registrationdialog_pin_confirm_isnt_same);
                    valResult = ValidationResult.buildFailed(pinConfirmTextField, message);
                }
                return valResult;
            }
        }));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case EMAIL_VALIDATION_DIALOG_REQUEST_CODE:
                // Only RESULT_OK is handled. A cancelled popup leaves the user on this form with
                // nothing sent.
                switch (resultCode) {
                    case RegistrationDialogActivity.RESULT_OK:
                        // The popup either asks for a new mail or returns a code. A resend sends
                        // the mail again to the address now in the email field.
                        boolean resendRequired = data.getBooleanExtra(EmailValidationDialogActivity.EXTRA_RESEND_REQUEST, false);
                        if (resendRequired) {
                            this.sendEmailValidationCode();
                        
                        } else {
                            String validationCode = data.getStringExtra(EmailValidationDialogActivity.EXTRA_VALIDATION_CODE);
                            // A null or empty code is ignored, so no validation starts and the
                            // popup is not reopened.
                            if (validationCode != null && ! validationCode.isEmpty()) {
                                this.validateCode(validationCode);
                            }
                        }
                        break;
                }
                break;
        }
    }
    
    /**
     * Nothing happens when validation fails, apart from the errors the Form library reports on the
     * fields. The values are saved before the request, so they are kept even if the request fails.
     */
    public void okButtonClick(View view) {
        if (form.isValid()) {
            // Save values
            this.saveFieldsValues();
            
            this.sendEmailValidationCode();
        }
    }
    
    public void backButtonClick(View view) {
        // The result carries no extras on cancel.
        Intent data = new Intent();
        setResult(RegistrationDialogActivity.RESULT_CANCELED, data);
        finish();
    }
    
    /**
     * Shows a blocking progress dialog while the web service sends the code to the address in the
     * email field. Either reply opens the code popup. Success shows the normal prompt, failure
     * shows the send-error text, so the user can still ask for a resend from there.
     */
    private void sendEmailValidationCode() {
        // runOnUiThread runs the block straight away when the caller is already on the UI thread,
        // which is the case for the button click.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog = new ProgressDialog(RegistrationDialogActivity.this);
                progressDialog.setMessage(RegistrationDialogActivity.this.getString(R.string.emailvalidationcode_sendmail_message));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });        

        WebServicesConnector.sharedWebServicesConnector().requestEmailValidationCode(
                emailTextField.getText().toString(), new WebServicesConnector.Callback() {

                    @Override
                    public void onSuccess() {
                        // The callbacks post their UI work to the UI thread, so it works whichever
                        // thread the connector replies on.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                openValidationCodePopup("");
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                openValidationCodePopup(RegistrationDialogActivity.this.getString(R.string.emailvalidationcodepopup_send_email_error_message));
                            }
                        });
                    }
                });
    }
    
    /**
     * A missing key gives an empty string, so on first use the fields start blank.
     */
    private void fillFieldWithSavedValues() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_SAVED_VALUES, Context.MODE_PRIVATE);
        nameTextField.setText(sharedPreferences.getString("bike_name", ""));
        emailTextField.setText(sharedPreferences.getString("email_address", ""));
        emailConfirmTextField.setText(sharedPreferences.getString("email_address", ""));
    }
    
    private void saveFieldsValues() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_SAVED_VALUES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("bike_name", nameTextField.getText().toString());
        editor.putString("email_address", emailTextField.getText().toString());        
        editor.commit();
    }
    
    /**
     * Static so other screens can clear the stored name and address without an instance of this
     * activity.
     */
    public static void resetSavedFieldsValues(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_SAVED_VALUES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Putting null removes the key, so the next fillFieldWithSavedValues falls back to empty
        // fields.
        editor.putString("bike_name", null);
        editor.putString("email_address", null);        
        editor.commit();
    }
    
    /**
     * An empty errorString means "show the normal prompt". Any other text is shown in the popup
     * instead.
     */
    private void openValidationCodePopup(final String errorString) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent validationCodePopupIntent = new Intent(RegistrationDialogActivity.this, EmailValidationDialogActivity.class);
                validationCodePopupIntent.putExtra(EmailValidationDialogActivity.EXTRA_MESSAGE_STRING,
                        ((errorString.isEmpty()) ? RegistrationDialogActivity.this.getString(R.string.emailvalidationcodepopup_message) : errorString));
                RegistrationDialogActivity.this.startActivityForResult(validationCodePopupIntent, EMAIL_VALIDATION_DIALOG_REQUEST_CODE);
                // Turns off the activity transition so the popup appears in place over this form.
                overridePendingTransition(0, 0);
            }
        });        
    }    
    
    /**
     * Asks the web service to check the code against the address in the email field, with a
     * blocking progress dialog shown meanwhile. A rejected code or failed request reopens the
     * popup with the error text, so the user can type it again or ask for a resend.
     */
    private void validateCode(final String code) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                progressDialog = new ProgressDialog(RegistrationDialogActivity.this);
                progressDialog.setMessage(RegistrationDialogActivity.this.getString(R.string.emailvalidationcodepopup_validating));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
        
        WebServicesConnector.sharedWebServicesConnector().validateEmailValidationCode(
                emailTextField.getText().toString(), code,
                new WebServicesConnector.Callback() {

                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                RegistrationDialogActivity.this.registrationSuccess();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                openValidationCodePopup(RegistrationDialogActivity.this.getString(R.string.emailvalidationcodepopup_error_message));
                            }
                        });
                    }
                });
    }    
    
    /**
     * Returns the entered name, address and PIN in the "name", "email" and "pin" extras. The PIN
     * is never written to shared preferences.
     */
    private void registrationSuccess() {
        Intent data = new Intent();
        data.putExtra("name", nameTextField.getText().toString());
        data.putExtra("email", emailTextField.getText().toString());
        data.putExtra("pin", pinTextField.getText().toString());
        setResult(RegistrationDialogActivity.RESULT_OK, data);
        finish();  
    }
}
