package it.zalvanex.bikeplus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.zalvanex.bikeplus.R;
import it.zalvanex.bikeplus.adapters.TutorialAdapter;
import it.zalvanex.bikeplus.bluetooth.protocol.Commander;
import it.zalvanex.bikeplus.customgui.ScalingLinearLayout;
import it.zalvanex.bikeplus.model.AppModel;
import it.zalvanex.bikeplus.model.BikePlusApplication;
import it.zalvanex.bikeplus.model.DataModel;
import it.zalvanex.bikeplus.model.DemoModeService;
import it.zalvanex.bikeplus.model.enumeratives.BikePlusMode;
import it.zalvanex.bikeplus.model.enumeratives.BikePlusValues;
import it.zalvanex.bikeplus.model.enumeratives.FaultIcon;
import it.zalvanex.bikeplus.model.enumeratives.FaultType;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureInterface;
import it.zalvanex.bikeplus.util.gestures.BikePlusGestureListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.inject.InjectView;

/**
 * Questa activity rappresenta la dashboard principale. Qua si possono eseguire le seguenti funzioni: - visualizzare i dati relativi a velocità, chilometraggio totale e parziale, soc,
 * modalità della bici, icone relative agli stati di errore e avvisi - visualizzare tramite animazione il flusso di energia tra motore, batteria e ciclista - visualizzare pulsanti e indicazioni
 * di interazione con bottoni motore adesivi (modalità, blocco e menu settings)
 * 
 */
public class DashboardPageActivity extends BaseActivity implements BikePlusGestureInterface {

    /**
     * Timers, faultsIcons and actualFaultIconIndex are static, so they are shared by every
     * instance of this activity; all but the fault icon and energy flow timers, which onDestroy
     * cancels unless a dashboard opened since has them, outlive it. onCreate re-creates faultsIcons but not the index.
     */
    private static final String TAG = "HomePageActivity";

    // Costanti usate per l'animazione lampeggiante
    private static final int FLASHING_ANIMATION_DURATION = 400;

    // Costante usata per il task con cui si controlla se stanno arrivando
    // dati dalla bici
    private static final int MILLIS_INVERVAL_TO_CHECK_DATA = 1500;

    // Costante usata come timeout oltre il quale i dati si considerano non
    // arrivati
    private static final int MILLIS_INTERVAL_TIMEOUT_TO_WAIT_DATA = 1000; // 1
                                                                          // secondo

    // request code delle activity usate nel processo di lock
    private static final int LOCK_ACTIVITY_REQUEST_CODE = 13121;
    private static final int LOCK_WARNING_CONFIRM_REQUEST_CODE = 3123;
    /**
     * Used both as the long-press time on the lock button and as the demo delay before the
     * simulated bike locks.
     */
    private static final int MILLIS_TIMEOUT_TO_LOCK = 1000; // 1 secondo

    // intervallo di cambio dell'immagine dei guasti
    private static final int MILLIS_TIMEOUT_TO_CHANGE_FAULTS_IMAGE = 2000; // 2
                                                                           // secondi

    // intervallo di cambio dell'immagine dell'animazione del flusso di energia
    private static final int MILLIS_TIMEOUT_TO_CHANGE_FLOW_ANIMATION_IMAGE = 100; // 100
                                                                                  // millis

    // costante usata per capire quanti millisecondi devo aspettare per
    // eseguire lock multipli
    private static final int MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES = 500;

    // costante usata per il timeout per cui dovrei tenere premuto per resettare
    // il partialKm
    private static final int TIMEOUT_EFFECTIVE_RESET = 2000;

    // timeout di visualizzazione della call 'to action' per visualizzare il
    // tutorial
    private static final int CALL_TO_ACTION_VISUALIZATION_TIMEOUT = 15000;

    // timer per la visualizzazione della call to action del tutorial
    private static Timer timerForCallToAction = null;

    // timer per il check se stanno arrivando dati
    private static Timer checkIfSomethingDataArrived = null;
    // timer che avvia il check dati poco dopo l'onResume, cancellato dall'onPause
    private Timer checkDataStartTimer = null;

    // timer per l'animazione del flusso di energia
    private static Timer animationFlowTimer = null;

    // timer per i tentativi multipli di lock
    private static Timer multipleTentativeLockTimer = null;

    // timer per le immagini relative agli errori della bici
    private static Timer warningIconsTimer = null;

    // timer usati per il tutorial
    private static Timer tutorialAnimationTimerUp = null;
    private static Timer tutorialAnimationTimerDown = null;

    // collezione di fault icon
    private static ArrayList<FaultIcon> faultsIcons = null;

    // indice all'interno dell'array delle fault icon che indica la posizione
    // della warning icon attualmente visualizzata
    private static int actualFaultIconIndex = -1;

    // layout principali e di immagini (iniettati con roboguice)
    @InjectView(R.id.MainLayout)
    RelativeLayout mainLayout = null;
    /**
     * Its scale factors turn touch coordinates into sticker bitmap pixels.
     */
    @InjectView(R.id.homepage_scaling_layout)
    ScalingLinearLayout scalingLayout = null;
    @InjectView(R.id.homepage_background_image)
    ImageView backgroundImage = null;
    @InjectView(R.id.homepage_empty_top_left)
    ImageView emptyTopLeftImage = null;
    @InjectView(R.id.homepage_display_btn)
    ImageView displayBtnImage = null;
    @InjectView(R.id.homepage_empty_bottom_left)
    ImageView emptyBottomLeftImage = null;
    @InjectView(R.id.homepage_menu_btn)
    ImageView infoBtnImage = null;
    @InjectView(R.id.homepage_display_led)
    ImageView displayLedImage = null;
    @InjectView(R.id.homepage_menu_led)
    ImageView infoLedImage = null;
    @InjectView(R.id.homepage_display_lbl)
    TextView displayLbl = null;
    @InjectView(R.id.homepage_menu_lbl)
    TextView infoLbl = null;
    @InjectView(R.id.homepage_lock_btn)
    ImageView lockBtn = null;
    @InjectView(R.id.homepage_battery_img)
    ImageView batteryLevelImg = null;
    @InjectView(R.id.homepage_battery_level_lbl)
    TextView batteryLevelLbl = null;
    @InjectView(R.id.homepage_flow_animation_layout)
    FrameLayout flowAnimationLayout = null;
    @InjectView(R.id.homepage_flow_animation_hub_icon_img)
    ImageView hubIconFlowAnimationImg = null;
    @InjectView(R.id.homepage_flow_animation_green_arrow_img)
    ImageView greenArrowFlowAnimationImg = null;
    @InjectView(R.id.homepage_flow_animation_flow_img)
    ImageView flowAnimationImg = null;
    @InjectView(R.id.homepage_flow_animation_orange_arrow_img)
    ImageView orangeArrowFlowAnimationImg = null;
    @InjectView(R.id.homepage_flow_animation_bike_img)
    ImageView bikeFlowAnimationImg = null;
    @InjectView(R.id.homepage_dashboard_white_line_dx)
    ImageView dxWhiteLine = null;
    @InjectView(R.id.homepage_dashboard_white_line_sx)
    ImageView sxWhiteLine = null;
    @InjectView(R.id.homepage_velocity_lbl)
    TextView velocityLbl = null;
    @InjectView(R.id.homepage_velocity_um_lbl)
    TextView velocityUMLbl = null;
    @InjectView(R.id.homepage_variable_selected_lbl)
    TextView variableSelectedLbl = null;
    @InjectView(R.id.homepage_variable_selected_title)
    TextView variableSelectedTitleLbl = null;
    @InjectView(R.id.homepage_totalkm_lbl)
    TextView totalKmLbl = null;
    @InjectView(R.id.homepage_partialkm_lbl)
    TextView partialKmLbl = null;
    @InjectView(R.id.homepage_partialkm_title_lbl)
    TextView partialKmTitleLbl = null;
    @InjectView(R.id.homepage_level_img)
    ImageView levelImg = null;
    @InjectView(R.id.homepage_dashboard_bike_status)
    ImageView bikeStatusImg = null;
    @InjectView(R.id.homepage_temperature_led)
    ImageView faultsLed = null;
    @InjectView(R.id.homepage_service_text_lbl)
    TextView serviceTextLbl = null;

    // layout principali e di immagini per il tutorial
    @InjectView(R.id.homepage_tutorial_layout)
    private RelativeLayout tutorialLayout = null;
    private ViewPager tutorialViewPager = null;
    private ImageView tutorialCallToActionIconImg = null;
    private TextView tutorialCallToActionMessageLbl = null;
    private FrameLayout tutorialCallToActionLayout = null;

    // variabile usata per il progressdialog in caso di lock
    private ProgressDialog lockingBikeDialog;

    // variabili usate per la gestione dei dati
    private BikePlusMode actualBikeMode = BikePlusMode.BIKEPLUS_MODE_OFF;
    private boolean showingStateOfCharge = false;
    private Date lastDataUpdateTime = null;
    private BikePlusValues bikePlusValueToShow = BikePlusValues.MOTOR_POWER;

    // variabile usata per il tutorial
    private TutorialAdapter tutorialAdapter = null;

    private GestureDetector gestureDetector = null;

    @SuppressLint("HandlerLeak")
    final Handler hRefresh = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // aggiorniamo la modalità attuale della bici
                    switch (DataModel.instance().getMode()) {
                        // Codes come from DataModel.getMode(). Code 5, and any code not listed,
                        // leaves actualBikeMode as it was.
                        case 0:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_OFF;
                            break;
                        case 1:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_BIKEPLUS;
                            break;
                        case 2:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_PEDELEC;
                            break;
                        case 3:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_HYBRID_3;
                            break;
                        case 4:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_PEDELEC_4;
                            break;
                        case 6:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_HYBRID_6;
                            break;
                        case 7:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_HYBRID_7;
                            break;
                        case 8:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN;
                            break;
                        case 9:
                            actualBikeMode = BikePlusMode.BIKEPLUS_MODE_LOCKED;
                            break;
                    }

                    Log.d("ActualMode", "actualMode: " + actualBikeMode + "/mode: " + DataModel.instance().getMode());

                    // Total km is floored before formatting, so it is truncated, not rounded:
                    // 1234.9 shows "1234 km". These formats use the default locale, so the partial
                    // km decimal separator can be a comma.
                    totalKmLbl.setText(String.format("%.0f km", Math.floor(DataModel.instance().getTotalkm())));

                    partialKmLbl.setText(String.format("%.1f", DataModel.instance().getPartialkm()));

                    // aggiorniamo la velocità attuale - si usa il String.format
                    // per formattare il numero con zero cifre decimali
                    velocityLbl.setText(String.format("%.0f", DataModel.instance().getBikespeed()));

                    // Maps speed onto 20 bar images, one step per 1.5 speed units, rounding up.
                    // Speed 15 gives ceil(10.0) = 10, "homepage_level_10". Speed 4 gives
                    // ceil(2.67) = 3, padded to "homepage_level_03". Any speed above 28.5 is
                    // capped at "homepage_level_20", and speed 0 asks for "homepage_level_00".
                    int levelImageNumber = (int) Math.ceil((DataModel.instance().getBikespeed() * 20.0F) / 30.0F);

                    // aggiorniamo l'immagine del livello di velocità
                    String levelImageName = "homepage_level_" + (levelImageNumber >= 20 ? 20 : (((levelImageNumber >= 10) ? "" : "0") + levelImageNumber));
                    levelImg.setImageResource(getResources().getIdentifier(levelImageName, "drawable", getPackageName()));

                    // SOC from 0 to 15 inclusive selects the "25" battery image, and every other
                    // value selects "100". The label below reads EMPTY at 15 or less, shows the
                    // number from 16 to 84 (for example "42 %"), and reads FULL from 85 up.
                    String socImageNumberString;
                    // aggiorniamo l'immagine del livello di batteria
                    if ((DataModel.instance().getSoc() >= 0) && (DataModel.instance().getSoc() <= 15)) {
                        socImageNumberString = "25";
                    } else {
                        socImageNumberString = "100";
                    }
                    batteryLevelImg.setImageResource(getResources().getIdentifier("homepage_battery_level_" + socImageNumberString, "drawable", getPackageName()));

                    // aggiorniamo il testo interno alla barra del livello di
                    // batteria
                    if (DataModel.instance().getSoc() <= 15) {
                        batteryLevelLbl.setText("EMPTY");
                    } else if (DataModel.instance().getSoc() < 85) {
                        batteryLevelLbl.setText(DataModel.instance().getSoc() + " %");
                    } else {
                        batteryLevelLbl.setText("FULL");
                    }

                    // aggiorniamo tutte le fault icon
                    for (FaultType faultType : FaultType.values()) {
                        // Every FaultType is checked on each refresh. Active ones are added once
                        // and inactive ones removed, so the list always mirrors the current
                        // faults.
                        if (faultType.checkIfIsActive()) {
                            addFaultIconIntoFaultsArray(faultType.getFaultIcon());
                        } else if (!isAnyFaultTypeActiveForIcon(faultType.getFaultIcon())) {
                            // an icon shared by several types stays while any of them is active
                            removeFaultIconFromFaultsArray(faultType.getFaultIcon());
                        }
                    }

                    // A lock request counts as confirmed when commandfeedback1 equals the minute
                    // count last sent through Commander. The match also stops the retry timer and
                    // closes the progress dialog.
                    Log.d(TAG, "command feedback: " + DataModel.instance().getCommandfeedback1() + " / last value of minutes to lock: " + Commander.getLastValueOfMinutesToLock());

                    // controllo del lock: attendiamo che il feedback sull'ultimo
                    // tempo di lock impostato sia pari a quello che noi abbiamo
                    // impostato
                    if (DataModel.instance().getCommandfeedback1() == Commander.getLastValueOfMinutesToLock()) {
                        Log.d(TAG, "command feedback: LOCK CONFIRMED!");
                        // cancella timer e riabilito le cose...
                        multipleTentativeLockTimer.cancel();

                        if ((lockingBikeDialog != null) && (lockingBikeDialog.isShowing())) {
                            lockingBikeDialog.cancel();
                        }

                        // Only LOCK_CHECK moves on to LOCK_CONFIRM and opens WarningActivity.
                        // Later refreshes that still see the same feedback skip this block, so the
                        // warning opens once per request.
                        if (AppModel.actualLockProcessStatus == LockStatus.LOCK_CHECK) {
                            double hours = 0, minutes = 0;
                            String timeString = "";
                            AppModel.actualLockProcessStatus = LockStatus.LOCK_CONFIRM;
                            int minutesAvailable = DataModel.instance().getCommandfeedback1();

                            // Formats the lock time: 150 minutes gives "2h 30m" and 45 gives
                            // "45m". The division by 60 is integer division, so the value is
                            // already floored before Math.floor.
                            if (minutesAvailable >= 60) {
                                hours = Math.floor(minutesAvailable / 60);
                                minutes = minutesAvailable % 60;

                                timeString = (int) hours + "h " + (int) minutes + "m";
                            } else {
                                minutes = minutesAvailable;
                                timeString = (int) minutes + "m";
                            }

                            Log.d("Lock", "= hours: " + hours + " and minutes: " + minutes);

                            Intent lockWarningIntent = new Intent(DashboardPageActivity.this, WarningActivity.class);
                            lockWarningIntent.putExtra(WarningActivity.EXTRA_WARNING_TYPE, "Lock");
                            lockWarningIntent.putExtra(WarningActivity.EXTRA_WARNING_TIMESTRING, timeString);
                            startActivityForResult(lockWarningIntent, LOCK_WARNING_CONFIRM_REQUEST_CODE);
                        }
                    }

                    // The locked mode (code 9) opens LockActivity once. The status is set to
                    // BIKE_LOCKED before the activity starts, and while it stays BIKE_LOCKED or
                    // UNLOCK_REQUEST, later packets in mode 9 do nothing here.
                    if ((actualBikeMode == BikePlusMode.BIKEPLUS_MODE_LOCKED) && (AppModel.actualLockProcessStatus != LockStatus.BIKE_LOCKED)
                            && (AppModel.actualLockProcessStatus != LockStatus.UNLOCK_REQUEST)) {
                        // se dobbiamo cambiare activity
                        // aggiorniamo il lockStatus
                        AppModel.actualLockProcessStatus = LockStatus.BIKE_LOCKED;

                        double hours = 0, minutes = 0;
                        String timeString = "";
                        int minutesAvailable = DataModel.instance().getCommandfeedback1();

                        if (minutesAvailable >= 60) {
                            hours = Math.floor(minutesAvailable / 60);
                            minutes = minutesAvailable % 60;

                            timeString = (int) hours + "h " + (int) minutes + "m";
                        } else {
                            minutes = minutesAvailable;
                            timeString = (int) minutes + "m";
                        }

                        Intent lockIntent = new Intent(DashboardPageActivity.this, LockActivity.class);
                        lockIntent.putExtra("timeString", timeString);
                        startActivityForResult(lockIntent, LOCK_ACTIVITY_REQUEST_CODE);
                    }
                }
            });

            // aggiorniamo anche il valore visualizzato
            updateValueToShow();
        }
    };

    // Overridden methods
    // ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard_page);

        analyticsScreenName = "DashboardPage";

        // inizializzo l'array di icone guasti
        faultsIcons = new ArrayList<>();

        gestureDetector = new GestureDetector(this, new BikePlusGestureListener(this));

        // listener per il tap sul tasto adesivo della modalità; uso l'evento
        // ACTION_DOWN per abbassare il bottone e spegnere il led, per questo
        // non uso l'onClick
        displayBtnImage.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;

                // Ignored while disabled; infoButtonClick disables the button while the energy
                // flow view is shown.
                if (displayBtnImage.isEnabled()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Only a press on an opaque pixel returns true. Returning false on
                        // ACTION_DOWN means this view gets no more events for that gesture, so the
                        // ACTION_UP branch runs only for presses that started on the sticker. The
                        // drawable must be a BitmapDrawable or the cast throws.
                        if (!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(), ((BitmapDrawable) displayBtnImage.getDrawable()).getBitmap())) {
                            // rendiamo l'immagine del led spenta e quella del
                            // bottone abbassata
                            displayBtnImage.setImageResource(R.drawable.homepage_mode_btn_down);
                            displayLedImage.setImageResource(R.drawable.homepage_led_gray_img);
                            result = true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The value changes only if the finger is lifted on an opaque pixel, but
                        // any ACTION_UP raises the button and relights the LED.
                        if (!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(), ((BitmapDrawable) displayBtnImage.getDrawable()).getBitmap())) {
                            // cambiamo il valore visualizzato
                            displayButtonClick(displayBtnImage);
                        }

                        // rialziamo il bottone e riaccendiamo il led
                        displayBtnImage.setImageResource(R.drawable.homepage_mode_btn_up);
                        displayLedImage.setImageResource(R.drawable.homepage_led_yellow_img);
                    }
                }

                return result;
            }
        });

        // accendiamo il led sotto il bottone
        displayLedImage.setImageResource(R.drawable.homepage_led_yellow_img);

        // listener per il tap sul tasto adesivo del menu; uso l'evento
        // ACTION_DOWN per abbassare il bottone, per questo non uso l'onClick
        infoBtnImage.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // il tocco conta solo se non è su un pixel trasparente del
                // bottone

                boolean result = false;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(), ((BitmapDrawable) infoBtnImage.getDrawable()).getBitmap())) {

                        // rendiamo l'immagine del bottone abbassata
                        infoBtnImage.setImageResource(R.drawable.homepage_settings_btn_down);
                        result = true;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting off the sticker still raises the button but does not toggle the flow
                    // view.
                    if (!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(), ((BitmapDrawable) infoBtnImage.getDrawable()).getBitmap())) {
                        // mostriamo/nascondiamo l'animazione del flusso
                        infoButtonClick(infoBtnImage);
                    }

                    // rialziamo il bottone
                    infoBtnImage.setImageResource(R.drawable.homepage_settings_btn_up);
                }

                return result;
            }
        });

        // accendiamo il led sotto il bottone
        infoLedImage.setImageResource(R.drawable.homepage_led_yellow_img);

        // setta il listener per il tocco sul partialkm
        ResetPartialKmOnTouchListener resetPartialKmOnTouchListener = new ResetPartialKmOnTouchListener();
        // The same listener instance serves both labels, so a press on either starts or cancels
        // the same reset.
        partialKmLbl.setOnTouchListener(resetPartialKmOnTouchListener);
        partialKmTitleLbl.setOnTouchListener(resetPartialKmOnTouchListener);

        // settiamo il listener per la pressione lunga per l'attivazione del
        // lock bici
        lockBtn.setOnTouchListener(new LockOnTouchListener());

        // settiamo il font custom delle label
        Typeface face = Typeface.createFromAsset(this.getAssets(), "fonts/ITCAvantGardeStd-Md.otf");
        displayLbl.setTypeface(face, Typeface.BOLD);
        infoLbl.setTypeface(face, Typeface.BOLD);
        serviceTextLbl.setTypeface(face, Typeface.BOLD);

        face = Typeface.createFromAsset(this.getAssets(), "fonts/AVANTGARDE_BOOK.OTF");
        velocityLbl.setTypeface(face);
        velocityUMLbl.setTypeface(face);
        variableSelectedLbl.setTypeface(face);
        variableSelectedTitleLbl.setTypeface(face);
        totalKmLbl.setTypeface(face);
        partialKmLbl.setTypeface(face);
        partialKmTitleLbl.setTypeface(face);
        batteryLevelLbl.setTypeface(face);

        // disabilitiamo la visualizzazione di qualsiasi fault icon..
        faultsLed.setVisibility(View.INVISIBLE);

        // recuperiamo l'ultima modalità salvata della bici
        actualBikeMode = getLastSavedBikeMode();
        // e il valore da visualizzare
        bikePlusValueToShow = getLastSavedBikeValueToShow();

        // aggiorniamo la UI della dashboard home, con le immagini e icone
        // corrette di default
        updateDashboardUI();
        updateValueToShow();

        if (AppModel.DEBUG_GUI) {
            // avviamo il servizio demo
            DemoModeService.instance().startDemoThread(getApplicationContext());
        }

        // With a recall pending, the fault LED is removed and the service label takes its place.
        // The fault cycling timer and the LED click are never set up, though hRefresh still
        // collects fault icons.
        if (AppModel.connectedBikeHasToRecall) {
            faultsLed.setVisibility(View.GONE);

            // la bici deve fare il recall - visualizziamo il testo di service
            serviceTextLbl.setVisibility(View.VISIBLE);

            serviceTextLbl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                new AlertDialog.Builder(DashboardPageActivity.this).setTitle(R.string.alertdialog_recall_warning_title)
                                        .setMessage(getString(R.string.alertdialog_recall_warning_message)).setNegativeButton(R.string.alertdialog_answer_ok, null).show();
                            }
                        }
                    });
                }
            });
        } else {
            // se non ci sono recall pending, nascondiamo la label di service
            serviceTextLbl.setVisibility(View.GONE);

            // faccio partire il timer per la visualizzazione degli avvisi,
            // fermando quello di un dashboard precedente
            if (warningIconsTimer != null) {
                warningIconsTimer.cancel();
            }
            warningIconsTimer = new Timer();

            // impostiamo il task per far cambiare l'immagine delle warning
            // icon
            warningIconsTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // variabile che indica la durata dell'animazione
                            // di transizione tra un'immagine di warning e
                            // un'altra
                            long animationDuration = 200; // 200 ms

                            // Cycles through the active icons, one per 2 s tick. The index starts
                            // at -1, so the first tick shows index 0; with three icons it runs 0,
                            // 1, 2, 0. It wraps to 0 at or past the last index, which also covers
                            // a list that has shrunk.
                            if (faultsIcons.size() > 0) {
                                // dobbiamo visualizzare qualche icona warning..
                                // quale?? calcoliamolo..
                                if (actualFaultIconIndex >= (faultsIcons.size() - 1)) {
                                    actualFaultIconIndex = 0;
                                } else {
                                    actualFaultIconIndex++;
                                }

                                // se l'immagine da visualizzare è differente da
                                // quella attuale..
                                if (faultsLed.getTag() != faultsIcons.get(actualFaultIconIndex)) {

                                    // Reached only when the tag holds a different icon, so a
                                    // single active fault stays still instead of fading on every
                                    // tick. The click listener reads this tag to pick the message.
                                    if (faultsLed.getAlpha() > 0) {
                                        // facciamo trasparente l'attuale
                                        // feedback visuale
                                        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                                        fadeOut.setInterpolator(new AccelerateInterpolator());
                                        fadeOut.setDuration(animationDuration);

                                        faultsLed.startAnimation(fadeOut);
                                    }

                                    // settiamo l'immagine corretta della fault
                                    faultsLed.setVisibility(View.VISIBLE);
                                    faultsLed.setImageResource(faultsIcons.get(actualFaultIconIndex).getResourceIdForFaultIcon());
                                    // con setTag mettiamo anche l'icona
                                    // per poterla poi usare, se necessario, per
                                    // il messaggio di errore
                                    faultsLed.setTag(faultsIcons.get(actualFaultIconIndex));

                                    Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                    fadeIn.setInterpolator(new AccelerateInterpolator());
                                    fadeIn.setDuration(animationDuration);

                                    faultsLed.startAnimation(fadeIn);
                                }
                            } else {
                                // resetto l'indice, così il prossimo giro parte dalla
                                // prima icona
                                actualFaultIconIndex = -1;

                                if ((faultsLed.getAlpha() > 0) && (faultsLed.getVisibility() == View.VISIBLE)) {
                                    // facciamo trasparente l'attuale feedback
                                    // visuale
                                    Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                                    fadeOut.setInterpolator(new AccelerateInterpolator());
                                    fadeOut.setDuration(animationDuration);

                                    faultsLed.startAnimation(fadeOut);
                                }
                                // INVISIBLE keeps the LED's space in the layout; the recall branch
                                // uses GONE. The tag is cleared so that a fault coming back is
                                // shown again.
                                faultsLed.setVisibility(View.INVISIBLE);
                                faultsLed.setTag(null);
                            }
                        }
                    });
                }
            }, 0, MILLIS_TIMEOUT_TO_CHANGE_FAULTS_IMAGE);

            // The click shows the message for the icon last stored in the tag, and only while the
            // LED's alpha is above 0.
            faultsLed.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // facciamo l'azione solo se il warning è visibile
                    if (faultsLed.getAlpha() > 0) {
                        // in sostanza va recuperata l'icona dal tag del faultsLed
                        FaultIcon actualIcon = (FaultIcon) faultsLed.getTag();
                        // e mostrato il messaggio di errore
                        if (!isFinishing()) {
                            new AlertDialog.Builder(DashboardPageActivity.this).setTitle(actualIcon.getTitle(DashboardPageActivity.this))
                                    .setMessage(actualIcon.getMessage(DashboardPageActivity.this)).setNegativeButton(R.string.alertdialog_answer_ok, null).show();
                        }
                    }
                }
            });

        }

        if (AppModel.TUTORIAL_ACTIVE) {
            // mando in vista il tutorial
            tutorialViewPager = (ViewPager) tutorialLayout.findViewById(R.id.tutorialactivity_viewpager);

            // impostiamo la call to action del tutorial
            // settiamo il testo e l'immagine
            tutorialCallToActionIconImg = (ImageView) tutorialLayout.findViewById(R.id.tutorial_call_to_action_icon_img);
            tutorialCallToActionLayout = (FrameLayout) tutorialLayout.findViewById(R.id.tutorial_call_to_action_layout);
            tutorialCallToActionMessageLbl = (TextView) tutorialLayout.findViewById(R.id.tutorial_call_to_action_message_lbl);
            tutorialCallToActionIconImg.setImageResource(R.drawable.tutorial_call_to_action_swipe);
            tutorialCallToActionMessageLbl.setText(R.string.tutorial_call_to_action_swipe);

            tutorialAdapter = new TutorialAdapter(getSupportFragmentManager(), TutorialAdapter.TUTORIAL_TYPE_DASHBOARD);
            tutorialViewPager.setAdapter(tutorialAdapter);

            // A non-null tutorialViewPager is what switches touch and swipe handling into tutorial
            // mode.
            tutorialLayout.setVisibility(View.VISIBLE);

            // facciamo partire il timer della call to action
            restartCallToActionTimer();

            tutorialViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Each page animates the control it describes and stops the ones animated on
                    // the neighbouring pages, in both swipe directions. Page 2 animates the lock
                    // button, 3 the mode button, 4 the menu button and 5 the partial km labels.
                    // Pages 1 and 6 only stop animations.
                    switch (position) {
                        case 1:
                            stopInvertAnimationForImage(lockBtn, R.drawable.homepage_lock_btn_up);
                            break;
                        case 2:
                            stopInvertAnimationForImage(displayBtnImage, R.drawable.homepage_mode_btn_up);
                            startInvertAnimationForImage(lockBtn, R.drawable.homepage_lock_btn_up, R.drawable.homepage_lock_btn_down);
                            break;
                        case 3:
                            stopInvertAnimationForImage(lockBtn, R.drawable.homepage_lock_btn_up);
                            stopInvertAnimationForImage(infoBtnImage, R.drawable.homepage_menu_btn_up);
                            startInvertAnimationForImage(displayBtnImage, R.drawable.homepage_mode_btn_up, R.drawable.homepage_mode_btn_down);
                            break;
                        case 4:
                            stopInvertAnimationForImage(infoBtnImage, R.drawable.homepage_menu_btn_up);
                            stopAnimationForView(partialKmTitleLbl);
                            stopAnimationForView(partialKmLbl);
                            stopInvertAnimationForImage(displayBtnImage, R.drawable.homepage_mode_btn_up);
                            startInvertAnimationForImage(infoBtnImage, R.drawable.homepage_menu_btn_up, R.drawable.homepage_menu_btn_down);
                            break;
                        case 5:
                            stopInvertAnimationForImage(infoBtnImage, R.drawable.homepage_menu_btn_up);
                            startAnimationForView(partialKmTitleLbl);
                            startAnimationForView(partialKmLbl);
                            break;
                        case 6:
                            stopAnimationForView(partialKmTitleLbl);
                            stopAnimationForView(partialKmLbl);
                            break;
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancelliamo il timer per il check se stanno arrivando i dati
        if (checkDataStartTimer != null) {
            checkDataStartTimer.cancel();
            checkDataStartTimer = null;
        }
        if (checkIfSomethingDataArrived != null) {
            checkIfSomethingDataArrived.cancel();
            checkIfSomethingDataArrived = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // facciamo partire con un certo ritardo il timer di controllo per
        // l'arrivo dati
        checkDataStartTimer = new Timer();
        checkDataStartTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Starts the periodic data check 1.5 s after resume, and only if none is running,
                // so repeated resumes do not stack checks. onPause cancels it and clears the
                // field.
                if (checkIfSomethingDataArrived == null) {
                    checkIfSomethingDataArrived = new Timer();
                    // The task receives its own Timer so it can cancel it after the last failed
                    // attempt.
                    checkIfSomethingDataArrived.schedule(new CheckIfSomeDataIsArrivingTask(checkIfSomethingDataArrived), 0,
                            MILLIS_INVERVAL_TO_CHECK_DATA);
                }
            }
        }, MILLIS_INVERVAL_TO_CHECK_DATA);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // fermiamo i timer delle icone guasti e del flusso di energia di questa dashboard, se una
        // dashboard riaperta (CLEAR_TOP) non li ha già fatti suoi
        Activity actualActivity = BikePlusApplication.getActualActivity();
        if (actualActivity == this || !(actualActivity instanceof DashboardPageActivity)) {
            if (warningIconsTimer != null) {
                warningIconsTimer.cancel();
                warningIconsTimer = null;
            }
            if (animationFlowTimer != null) {
                animationFlowTimer.cancel();
                animationFlowTimer = null;
            }
        }
    }

    /**
     * Chiude l'activity fermando l'eventuale thread demo e applicando l'animazione di uscita
     */
    @Override
    public void finish() {
        super.finish();

        // se dobbiamo disabilitare il thread di simulazione dei dati, facciamolo qua!
        if (DemoModeService.instance() != null) {
            // Stops the demo thread whenever the singleton exists, not only in demo mode.
            DemoModeService.instance().stopDemoThread();
        }

        // The exit slide applies to the transition started by finish() above.
        overridePendingTransition(R.anim.slide_enter_from_left_to_right, R.anim.slide_exit_from_left_to_right);
    }

    // Public methods
    // ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Gestisce il risultato delle activity di conferma lock e di lock aperte dalla dashboard
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LOCK_WARNING_CONFIRM_REQUEST_CODE:

                // A confirmed warning moves the process to LOCK_REQUEST and sends the lock
                // command. Any other result leaves service mode.
                if (resultCode == Activity.RESULT_OK) {
                    // ok - procediamo
                    // visualizziamo una progressdialog che blocca il
                    // funzionamento...
                    lockingBikeDialog = ProgressDialog.show(DashboardPageActivity.this, "", getString(R.string.alertdialog_wait_lock_bike_message), true);
                    AppModel.actualLockProcessStatus = LockStatus.LOCK_REQUEST;
                    Commander.lockBike();

                    // debug code
                    if (AppModel.DEBUG_GUI) {
                        // In demo mode, the simulated bike switches to mode 9 after 1 s, which
                        // drives the same locked path in hRefresh as a real bike.
                        new Timer().schedule(new TimerTask() {

                            @Override
                            public void run() {
                                if (DemoModeService.instance().demoThread() != null) {
                                    DemoModeService.instance().demoThread().setBikeMode(9);
                                }
                            }
                        }, MILLIS_TIMEOUT_TO_LOCK);
                    }

                    // timer che ogni mezzo secondo verifica lo stato del lock
                    Timer timer = new Timer();
                    // Sends Commander.lockBike again every 500 ms, first after 500 ms, like the
                    // retries of the lock request. If the status is still
                    // LOCK_REQUEST, the sixth run (about 3 s in) gives up after five retries.
                    // BIKE_LOCKED, set by hRefresh when the bike reports mode 9, stops the
                    // retries.
                    timer.schedule(new TimerTask() {
                        int counter = 0;

                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if ((AppModel.actualLockProcessStatus == LockStatus.LOCK_REQUEST) && (counter >= 5)) {
                                        if (lockingBikeDialog != null) {
                                            try {
                                                lockingBikeDialog.cancel();
                                                lockingBikeDialog = null;
                                            } catch (Exception e) {
                                            }
                                        }

                                        // dobbiamo uscire dal service...
                                        Commander.exitServiceFromLock();

                                        AppModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;

                                        if (!isFinishing()) {
                                            // visualiziamo un messaggio...
                                            new AlertDialog.Builder(DashboardPageActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                                                    .setTitle(R.string.alertdialog_impossible_to_lock_title).setMessage(R.string.alertdialog_impossible_to_lock_message)
                                                    .setNegativeButton(R.string.alertdialog_answer_ok, null).show();
                                        }

                                        // smettiamo di riprovare il lock
                                        cancel();
                                    } else if (AppModel.actualLockProcessStatus == LockStatus.BIKE_LOCKED) {
                                        // Runnable has no cancel method, so cancel() here belongs
                                        // to the enclosing TimerTask and stops further runs of
                                        // this task.
                                        cancel();
                                    } else {
                                        // altrimenti riproviamo a bloccare...
                                        Commander.lockBike();
                                        counter++;
                                    }
                                }
                            });
                        }
                    }, MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES, MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES);
                } else {
                    Commander.exitServiceFromLock();
                }
                break;
            // Leaving LockActivity with RESULT_CANCELED disconnects and closes the dashboard.
            // Other results simply return here.
            case LOCK_ACTIVITY_REQUEST_CODE:

                // se torna indietro, disconnettiamo e terminiamo l'applicazione
                if (resultCode == Activity.RESULT_CANCELED) {
                    disconnect();
                    finish();
                }

                break;
        }
    }

    // Private methods
    // ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Avvia l'animazione iterativa "lampeggiante" su una qualsiasi view.
     * 
     * @param view la view da animare
     */
    private void startAnimationForView(final View view) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // settiamo l'animazione per l'appare-scompari...
                Animation fadeIn = new AlphaAnimation(0, 1);
                Animation fadeOut = new AlphaAnimation(1, 0);

                // durata
                fadeIn.setDuration(FLASHING_ANIMATION_DURATION);
                fadeOut.setDuration(FLASHING_ANIMATION_DURATION);

                // offset
                fadeOut.setStartOffset(FLASHING_ANIMATION_DURATION);

                // ripetizione infinita
                fadeIn.setRepeatCount(Animation.INFINITE);
                fadeOut.setRepeatCount(Animation.INFINITE);

                // facciamo partire l'animazione
                view.startAnimation(fadeIn);
                view.startAnimation(fadeOut);
            }
        });
    }

    /**
     * Avvia l'animazione che alterna l'immagine up e down di un bottone
     * @param imageView l'imageview da animare
     * @param upResourceId la resource associata all'imageview quando up
     * @param downResourceId la resource associata all'imageview quando down
     */
    private void startInvertAnimationForImage(final ImageView imageView, final int upResourceId, final int downResourceId) {
        // The down image shows at 0 ms and the up image at 500 ms, each repeating every second, so
        // the button toggles every 500 ms starting down. The static fields track only one pair of
        // timers, so the page listener stops the previous pair before starting a new one.
        tutorialAnimationTimerUp = new Timer();
        tutorialAnimationTimerUp.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread((new Runnable() {

                    @Override
                    public void run() {
                        imageView.setImageResource(upResourceId);
                    }
                }));
            }
        }, 500, 1000);

        tutorialAnimationTimerDown = new Timer();
        tutorialAnimationTimerDown.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread((new Runnable() {

                    @Override
                    public void run() {
                        imageView.setImageResource(downResourceId);
                    }
                }));
            }
        }, 0, 1000);
    }

    /**
     * Stoppa l'animazione up/down di ogni bottone...
     * @param imageView nome della imageView
     * @param upResourceId resourceId
     */
    private void stopInvertAnimationForImage(final ImageView imageView, final int upResourceId) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                imageView.setImageResource(upResourceId);
            }
        });

        // Both timers are cancelled and cleared, whichever button they were animating.
        if (tutorialAnimationTimerDown != null) {
            tutorialAnimationTimerDown.cancel();
        }
        tutorialAnimationTimerDown = null;

        if (tutorialAnimationTimerUp != null) {
            tutorialAnimationTimerUp.cancel();
        }
        tutorialAnimationTimerUp = null;
    }

    /**
     * Ferma l'animazione per una view animata (partialkm, testo...)
     * @param view da fermare
     */
    private void stopAnimationForView(final View view) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                view.clearAnimation();
            }
        });
    }

    /**
     * Invocato quando viene pigiato il bottone info
     * @param v il bottone stesso
     */
    private void infoButtonClick(View v) {
        // mostriamo o nascondiamo l'animazione del flusso di energia..
        // se è visualizzata..
        if (flowAnimationLayout.getVisibility() == View.VISIBLE) {
            // ..la nascondiamo!
            flowAnimationLayout.setVisibility(View.GONE);

            // Hiding the flow view stops its 100 ms timer and restores the mode button, the LED
            // and the secondary labels that were hidden when it opened.
            if (animationFlowTimer != null) {
                animationFlowTimer.cancel();
                animationFlowTimer = null;
            }

            // settiamo l'immagine giusta al tasto modalità..
            displayBtnImage.setEnabled(true);
            displayBtnImage.setImageResource(R.drawable.homepage_mode_btn_up);

            // e agli altri...
            sxWhiteLine.setVisibility(View.VISIBLE);
            dxWhiteLine.setVisibility(View.VISIBLE);
            partialKmLbl.setVisibility(View.VISIBLE);
            partialKmTitleLbl.setVisibility(View.VISIBLE);
            variableSelectedLbl.setVisibility(View.VISIBLE);
            variableSelectedTitleLbl.setVisibility(View.VISIBLE);
            bikeStatusImg.setVisibility(View.VISIBLE);

            // e al led
            displayLedImage.setImageResource(R.drawable.homepage_led_yellow_img);
        } else {

            // nascondiamo linee bianche, label e stato bici
            sxWhiteLine.setVisibility(View.GONE);
            dxWhiteLine.setVisibility(View.GONE);
            partialKmLbl.setVisibility(View.GONE);
            partialKmTitleLbl.setVisibility(View.GONE);
            variableSelectedLbl.setVisibility(View.GONE);
            variableSelectedTitleLbl.setVisibility(View.GONE);
            bikeStatusImg.setVisibility(View.GONE);

            // led mode
            displayLedImage.setImageResource(R.drawable.homepage_led_gray_img);

            // attiviamo il flow animation menu
            flowAnimationLayout.setVisibility(View.VISIBLE);

            // settiamo l'immagine giusta al tasto modalità..
            displayBtnImage.setEnabled(false);
            displayBtnImage.setImageResource(R.drawable.homepage_mode_btn_down);

            animationFlowTimer = new Timer();

            // Every 100 ms, picks a frame named from colour, speed band and frame number, for
            // example "homepage_flow_animation_orange_medium_03_img". Negative motor power selects
            // green, anything else orange. Bands by absolute power: up to 5 is stopped, up to 50
            // slow, up to 100 medium, above that fast. Fast has 4 frames, medium 8 and slow 12, so
            // one cycle lasts 400, 800 or 1200 ms.
            animationFlowTimer.schedule(new TimerTask() {

                // ultimo colore visualizzato
                String lastColor = "";

                // ultima velocità visualizzata (slow, medium, fast)
                String lastVelocity = "";

                // numero dell'immagine da visualizzare
                int number = 0;

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // nome dell'immagine da visualizzare, costruito a
                            // pezzi
                            String imageString = "homepage_flow_animation_";

                            String color;

                            // string velocity
                            String velocity;

                            if (DataModel.instance().getMotopower() < 0) {
                                greenArrowFlowAnimationImg.setVisibility(View.VISIBLE);
                                orangeArrowFlowAnimationImg.setVisibility(View.INVISIBLE);

                                color = "green";
                            } else {
                                greenArrowFlowAnimationImg.setVisibility(View.INVISIBLE);
                                orangeArrowFlowAnimationImg.setVisibility(View.VISIBLE);

                                color = "orange";
                            }

                            imageString += color + "_";

                            if (Math.abs(DataModel.instance().getMotopower()) <= 5) {
                                velocity = "stopped";
                            } else if (Math.abs(DataModel.instance().getMotopower()) <= 50) {
                                velocity = "slow";
                            } else if (Math.abs(DataModel.instance().getMotopower()) <= 100) {
                                velocity = "medium";
                            } else {
                                velocity = "fast";
                            }

                            if (velocity.equalsIgnoreCase("stopped")) {
                                // a potenza quasi nulla nascondiamo l'animazione
                                flowAnimationImg.setVisibility(View.INVISIBLE);
                                greenArrowFlowAnimationImg.setVisibility(View.INVISIBLE);
                                orangeArrowFlowAnimationImg.setVisibility(View.INVISIBLE);
                            } else {

                                // visualizziamo l'animazione
                                flowAnimationImg.setVisibility(View.VISIBLE);

                                // aggiungiamo la velocità al nome dell'immagine
                                imageString += velocity + "_";

                                // se è cambiato il colore o la velocità
                                // ripartiamo dall'immagine 1
                                if ((!lastColor.equalsIgnoreCase(color)) || (!lastVelocity.equalsIgnoreCase(velocity))) {
                                    // A change of colour or band restarts at frame 1. In the
                                    // condition, && binds tighter than ||, so each frame limit
                                    // pairs with its own band.
                                    number = 1;
                                } else {
                                    // colore e velocità invariati: passiamo
                                    // all'immagine successiva, ricominciando a
                                    // fine sequenza
                                    if ((number == 4) && (velocity.equalsIgnoreCase("fast")) || (number == 8) && (velocity.equalsIgnoreCase("medium"))
                                            || (number == 12) && (velocity.equalsIgnoreCase("slow"))) {

                                        // reset...
                                        number = 1;
                                    } else {
                                        // incrementiamo di 1....
                                        number++;
                                    }
                                }

                                // Frames below 10 are zero padded: frame 3 gives "03" and frame 12
                                // gives "12".
                                String numberString;
                                if (number < 10) {
                                    numberString = "0" + number;
                                } else {
                                    numberString = number + "";
                                }

                                imageString += numberString + "_img";

                                // .. settiamo l'immagine
                                flowAnimationImg.setImageResource(getResources().getIdentifier("drawable/" + imageString, null, getPackageName()));
                            }

                            // memorizziamo colore e velocità attuali
                            lastColor = color;
                            // "stopped" is remembered too, so motion after a stop restarts from
                            // frame 1.
                            lastVelocity = velocity;
                        }
                    });

                }
            }, 0, MILLIS_TIMEOUT_TO_CHANGE_FLOW_ANIMATION_IMAGE);
        }

    }

    /**
     * Invocato quando viene pigiato il bottone display
     * @param v il bottone stesso
     */
    public void displayButtonClick(View v) {
        // operazione da compiere: cambiare il valore visualizzato
        bikePlusValueToShow = bikePlusValueToShow.getNext();
        // The new choice is persisted inside updateValueToShow.
        updateValueToShow();
    }

    /**
     * Invocato quando viene pigiato il bottone lock per attivare il lock della bici
     * @param v il bottone stesso
     */
    public void lockButtonClick(View v) {
        // A lock is requested only when speed is exactly 0, SOC is above 20 and the activity is
        // not finishing. Speed above 0 or SOC at 20 or below shows a toast. Any other case does
        // nothing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "LockButtonClick");
                // se la velocitá attuale é 0
                if ((DataModel.instance().getBikespeed() == 0) && (DataModel.instance().getSoc() > 20) && (!isFinishing())) {
                    // mostriamo una progress dialog
                    lockingBikeDialog = ProgressDialog.show(DashboardPageActivity.this, "", getString(R.string.alertdialog_locking_bike_message), true);

                    // mandiamo poi il comando con un tempo calcolato sul soc disponibile:
                    // 30 minuti per ogni punto di soc sopra il 20
                    double minutesAvailable = (DataModel.instance().getSoc() - 20) * 30;

                    Log.d("Lock", "minuti lock: " + minutesAvailable);

                    // The lock time is 30 minutes for every SOC point above 20. For example, SOC
                    // 50 gives (50 - 20) * 30 = 900 minutes, later shown as "15h 0m". LOCK_CHECK
                    // makes hRefresh wait for the bike to echo this same value.
                    Commander.requestBikeLock((int) minutesAvailable);
                    AppModel.actualLockProcessStatus = LockStatus.LOCK_CHECK;

                    // debug code
                    if ((AppModel.DEBUG_GUI) && (DemoModeService.instance().demoThread() != null)) {
                        // In demo mode the simulated feedback echoes the minutes at once, so
                        // hRefresh can confirm.
                        DemoModeService.instance().demoThread().setCommandFeedback1((int) minutesAvailable);
                    }

                    multipleTentativeLockTimer = new Timer();
                    // Resends the request every 500 ms, starting after 500 ms, until it is
                    // confirmed or five retries have passed.
                    multipleTentativeLockTimer.schedule(new LockMultipleTentativesTask(multipleTentativeLockTimer, (int) minutesAvailable),
                            MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES, MILLIS_TIMEOUT_TO_CHECK_LOCK_MULTIPLE_TIMES);
                } else {
                    if (DataModel.instance().getBikespeed() > 0) {
                        // Samsung devices get the long toast duration; all others get the short
                        // one.
                        Toast.makeText(getApplicationContext(), getString(R.string.homepage_velocity_error_toast_message),
                                Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    } else if (DataModel.instance().getSoc() <= 20) {
                        Toast.makeText(getApplicationContext(), getString(R.string.homepage_lock_soc_error_toast_message),
                                Build.MANUFACTURER.equalsIgnoreCase("samsung") ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });

    }

    /**
     * Invocato quando viene pigiato il bottone di cambio pagina
     */
    private void goToMenuPage() {
        // operazione da compiere: aprire la seconda Activity
        Intent intent = new Intent(getApplicationContext(), MenuPageActivity.class);

        startActivity(intent);
        // animazione di transizione da destra a sinistra
        overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
    }

    /**
     * Aggiorna l'immagine di sfondo della dashboard e l'immagine dello stato della bici in base alla modalità attuale
     */
    private void updateDashboardUI() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // BIKEPLUS_MODE_LOCKED has no case in either switch, so the background and status
                // image keep their previous state while the bike is locked.
                switch (actualBikeMode) {
                    case BIKEPLUS_MODE_OFF:
                        backgroundImage.setImageResource(R.drawable.homepage_dashboard_gray);
                        break;
                    case BIKEPLUS_MODE_BIKEPLUS:
                    case BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN:
                        backgroundImage.setImageResource(R.drawable.homepage_dashboard_green);
                        break;
                    case BIKEPLUS_MODE_PEDELEC:
                    case BIKEPLUS_MODE_PEDELEC_4:
                        backgroundImage.setImageResource(R.drawable.homepage_dashboard_orange);
                        break;
                    case BIKEPLUS_MODE_HYBRID_3:
                    case BIKEPLUS_MODE_HYBRID_6:
                    case BIKEPLUS_MODE_HYBRID_7:
                        backgroundImage.setImageResource(R.drawable.homepage_dashboard_yellow);
                        break;
                }

                // aggiorniamo l'immagine dello stato della bici
                switch (actualBikeMode) {
                    case BIKEPLUS_MODE_OFF:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_0);
                        break;
                    case BIKEPLUS_MODE_BIKEPLUS:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_1);
                        break;
                    case BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_8);
                        break;
                    case BIKEPLUS_MODE_PEDELEC:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_2);
                        break;
                    case BIKEPLUS_MODE_PEDELEC_4:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_4);
                        break;
                    case BIKEPLUS_MODE_HYBRID_3:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_3);
                        break;
                    case BIKEPLUS_MODE_HYBRID_6:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_6);
                        break;
                    case BIKEPLUS_MODE_HYBRID_7:
                        bikeStatusImg.setImageResource(R.drawable.homepage_bike_status_7);
                        break;
                }
            }
        });

        saveActualBikeMode();
    }

    /**
     * Aggiorna il valore secondario della dashboard in base a quello selezionato col bottone "Display"
     */
    private void updateValueToShow() {
        // aggiorniamo l'interfaccia se non stiamo visualizzando quella dello
        // stato batteria
        if (!showingStateOfCharge) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    DataModel mData = DataModel.instance();

                    // Only motor power, SOC and slope have a case; the other values leave the
                    // label texts as they were.
                    switch (bikePlusValueToShow) {
                        case MOTOR_POWER:
                            variableSelectedTitleLbl.setText(getString(R.string.homepage_variable_value_motor_power));
                            variableSelectedLbl.setText(Integer.toString(mData.getMotopower()) + " " + getString(R.string.homepage_variable_value_motor_power_um));
                            break;
                        case STATE_OF_CHARGE:
                            variableSelectedTitleLbl.setText(getString(R.string.homepage_variable_value_state_of_charge));

                            // SOC from 16 to 84 is shown as a number, 15 or less as EMPTY, and 85
                            // or more as FULL, matching the battery bar.
                            if ((mData.getSoc() > 15) && (mData.getSoc() < 85)) {
                                String socString = Integer.toString(mData.getSoc());
                                if (socString.equalsIgnoreCase("-0")) {
                                    socString = "0";
                                }

                                variableSelectedLbl.setText(socString + " " + getString(R.string.homepage_variable_value_state_of_charge_um));
                            } else {
                                if (mData.getSoc() <= 15) {
                                    variableSelectedLbl.setText("EMPTY");
                                } else {
                                    variableSelectedLbl.setText("FULL");
                                }
                            }
                            break;
                        // Slope arrives in degrees and is shown as a percent grade: 5° gives
                        // tan(0.0873) * 100 ≈ 8.75, shown as "9". Small negative results such as
                        // -0.3 format as "-0" and are replaced by "0". Locale.ENGLISH keeps the
                        // digits and sign independent of the device locale.
                        case SLOPE:
                            variableSelectedTitleLbl.setText(getString(R.string.homepage_variable_value_slope));

                            // convertiamo la pendenza da gradi a percentuale
                            double slopePercent = Math.tan(DataModel.instance().getSlope() * Math.PI / 180) * 100;
                            // settiamo la slopeString con una stringa con zero
                            // cifre decimali -> String.format
                            String slopeString = String.format(Locale.ENGLISH, "%.0f", slopePercent);
                            // e quando la slope = -0, mettiamo 0 :)
                            if (slopeString.equalsIgnoreCase("-0")) {
                                slopeString = "0";
                            }

                            variableSelectedLbl.setText(slopeString + " " + getString(R.string.homepage_variable_value_slope_um));
                            break;
                    }
                }
            });
        }

        // The choice is saved even when the labels are not updated.
        saveLastBikeValueToShow();
    }

    /**
     * Controlla se il punto all'interno della imageView dell'adesivo è su una area trasparente del png.<br/>
     * NB: le coordinate x e y vengono riportate alla scala della bitmap usando il fattore di scala dello scalingLayout
     * 
     * @param x: la coordinata x del punto interno
     * @param y: la coordinata y del punto interno
     * @param bitmap: la bitmap sottostante l'adesivo
     * @return true se è sopra ad una zona trasparente o fuori dalla bitmap, false altrimenti.
     */
    private boolean isPointIntoATrasparentPixelOfBitmap(int x, int y, Bitmap bitmap) {
        boolean result = false;

        // adattiamo le coordinate al fattore di scala del layout
        int transfX = (int) (x / scalingLayout.getScaleX());
        // Touch coordinates are divided by the scaling layout factor to reach bitmap pixels. With
        // a scale of 2, a touch at (100, 50) reads pixel (50, 25).
        int transfY = (int) (y / scalingLayout.getScaleY());

        // Any point outside the bitmap counts as transparent, which also keeps getPixel within
        // bounds. Row and column 0 count as outside too. Alpha 0 means fully transparent.
        if ((transfX <= 0) || (transfX >= bitmap.getWidth()) || (transfY <= 0) || (transfY >= bitmap.getHeight()) || (Color.alpha(bitmap.getPixel(transfX, transfY)) <= 0)) {
            result = true;
        }

        return result;
    }

    /**
     * Recupera dalle shared preferences l'ultima bikePlusMode con cui si era stati collegati ad un prodotto BikePlus
     * @return ultima modalitá
     */
    private BikePlusMode getLastSavedBikeMode() {
        BikePlusMode result = BikePlusMode.BIKEPLUS_MODE_OFF;

        SharedPreferences sharedPrefs = getSharedPreferences("it.zalvanex.bikeplus.preferences", Context.MODE_PRIVATE);
        // Stored codes: 0 off, 1 BikePlus, 2 pedelec, 3 hybrid 3, 4 pedelec 4, 6 hybrid 6, 7
        // hybrid 7, 8 mountain. A stored 5 also reads as hybrid 6, and any other value, or no
        // value, gives off.
        int lastLevelValue = sharedPrefs.getInt("it.zalvanex.bikeplus.preferences.lastmode", 0);

        switch (lastLevelValue) {
            case 0:
                result = BikePlusMode.BIKEPLUS_MODE_OFF;
                break;
            case 1:
                result = BikePlusMode.BIKEPLUS_MODE_BIKEPLUS;
                break;
            case 2:
                result = BikePlusMode.BIKEPLUS_MODE_PEDELEC;
                break;
            case 3:
                result = BikePlusMode.BIKEPLUS_MODE_HYBRID_3;
                break;
            case 4:
                result = BikePlusMode.BIKEPLUS_MODE_PEDELEC_4;
                break;
            case 5:
                result = BikePlusMode.BIKEPLUS_MODE_HYBRID_6;
                break;
            case 6:
                result = BikePlusMode.BIKEPLUS_MODE_HYBRID_6;
                break;
            case 7:
                result = BikePlusMode.BIKEPLUS_MODE_HYBRID_7;
                break;
            case 8:
                result = BikePlusMode.BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN;
                break;
        }

        return result;
    }

    /**
     * Salva nelle shared preferences l'ultima bikePlusMode con cui si era stati collegati ad una bici Bikeplus.
     */
    private void saveActualBikeMode() {
        SharedPreferences sharedPrefs = getSharedPreferences("it.zalvanex.bikeplus.preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();

        int value = 0;

        // LOCKED has no case and is saved as 0, so a dashboard reopened after a lock starts as
        // off. These codes must match getLastSavedBikeMode.
        switch (actualBikeMode) {
            case BIKEPLUS_MODE_OFF:
                value = 0;
                break;
            case BIKEPLUS_MODE_BIKEPLUS:
                value = 1;
                break;
            case BIKEPLUS_MODE_BIKEPLUS_MOUNTAIN:
                value = 8;
                break;
            case BIKEPLUS_MODE_PEDELEC:
                value = 2;
                break;
            case BIKEPLUS_MODE_PEDELEC_4:
                value = 4;
                break;
            case BIKEPLUS_MODE_HYBRID_3:
                value = 3;
                break;
            case BIKEPLUS_MODE_HYBRID_6:
                value = 6;
                break;
            case BIKEPLUS_MODE_HYBRID_7:
                value = 7;
                break;
        }

        editor.putInt("it.zalvanex.bikeplus.preferences.lastmode", value);
        // commit writes synchronously on the calling thread, and this runs on every
        // updateDashboardUI call, that is, on every data packet.
        editor.commit();
    }

    /**
     * Recupera dalle shared preferences l'ultimo valore da visualizzare in dashboard
     * @return il valore recuperato
     */
    private BikePlusValues getLastSavedBikeValueToShow() {
        SharedPreferences sharedPrefs = getSharedPreferences("it.zalvanex.bikeplus.preferences", Context.MODE_PRIVATE);
        // accediamo al valore con una certa chiave ma gli passiamo anche il
        // valore di default
        // nel caso non esista (ovviamente nel caso sia la prima volta che apria
        // l'applicativo)
        BikePlusValues result = BikePlusValues.MOTOR_POWER;

        int lastLevelValue = sharedPrefs.getInt("it.zalvanex.bikeplus.preferences.lastvaluetodisplay", 0);
        // Codes must stay in step with saveLastBikeValueToShow: 0 motor power, 1 SOC, 2 cyclist
        // power, 3 temperature, 4 total km, 5 slope. Unknown codes give motor power.
        switch (lastLevelValue) {
            case 0:
                result = BikePlusValues.MOTOR_POWER;
                break;
            case 1:
                result = BikePlusValues.STATE_OF_CHARGE;
                break;
            case 2:
                result = BikePlusValues.CYCLIST_POWER;
                break;
            case 3:
                result = BikePlusValues.TEMPERATURE;
                break;
            case 4:
                result = BikePlusValues.TOTAL_KM;
                break;
            case 5:
                result = BikePlusValues.SLOPE;
                break;
        }

        return result;
    }

    /**
     * Salva nelle shared preferences l'ultimo valore da visualizzare in dashboard
     */
    private void saveLastBikeValueToShow() {
        SharedPreferences sharedPrefs = getSharedPreferences("it.zalvanex.bikeplus.preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        int value = 0;

        switch (bikePlusValueToShow) {
            case MOTOR_POWER:
                value = 0;
                break;
            case STATE_OF_CHARGE:
                value = 1;
                break;
            case SLOPE:
                value = 5;
                break;
            case CYCLIST_POWER:
                value = 2;
                break;
            case TEMPERATURE:
                value = 3;
                break;
            case TOTAL_KM:
                value = 4;
                break;
        }

        editor.putInt("it.zalvanex.bikeplus.preferences.lastvaluetodisplay", value);
        editor.commit();
    }

    // Data notification's methods
    // ///////////////////////////////////////////////////////////////////////////////////////

    // override della notifica di arrivo dati
    @Override
    public void dataReceivedNotification() {
        // arrivano i dati... - aggiorniamo l'orario di ultimo arrivo dati
        // per controllare che i dati continuino ad arrivare
        super.dataReceivedNotification();
        lastDataUpdateTime = new Date();
        // The timestamp is updated first so the data check sees the gap closed. The background
        // follows actualBikeMode as last set by hRefresh, which reads the new mode only when the
        // message queued below is handled.
        updateDashboardUI();
        // aggiorniamo il resto
        updateValueToShow();
        // hRefresh does the per-packet work: mode, km, speed, battery, faults and lock progress.
        hRefresh.sendEmptyMessage(0);
    }

    /**
     * Adds the icon unless it is already present, comparing by identity, so the list never holds
     * duplicates; removeFaultIconFromFaultsArray relies on that.
     */
    private void addFaultIconIntoFaultsArray(FaultIcon faultIcon) {
        // controlliamo se l'elemento da aggiungere è già stato aggiunto..
        // in caso sì, non si procede :-)
        boolean alreadyIn = false;
        for (FaultIcon value : faultsIcons) {
            if (value == faultIcon) {
                alreadyIn = true;
                break;
            }
        }

        // metto dentro l'array la fault icon, se non lo era già
        if (!alreadyIn) {
            faultsIcons.add(faultIcon);
        }
    }

    private boolean isAnyFaultTypeActiveForIcon(FaultIcon faultIcon) {
        for (FaultType faultType : faultIcon.getFaultTypesForFaultIcon()) {
            if (faultType.checkIfIsActive()) {
                return true;
            }
        }
        return false;
    }

    private void removeFaultIconFromFaultsArray(FaultIcon faultIcon) {
        // per esclusione, non può esistere più di una fault icon dello stesso
        // tipo nell'array
        for (FaultIcon value : faultsIcons) {
            if (value == faultIcon) {
                // Breaking right after remove matters: continuing the for-each loop over the
                // modified ArrayList could throw ConcurrentModificationException.
                faultsIcons.remove(value);
                break;
            }
        }
    }

    /**
     * Creatore del timer per la call to action (ri-)visualizzata dopo tot: - pulisce e cancella il timer precedente, effettuando il check per verificare che ce ne sia uno valido rispetto al
     * nuovo che stiamo per instanziare - imposta il nuovo valore per il nuovo timer
     */
    private void restartCallToActionTimer() {
        // clearAnimation e settiamo la visibilità
        tutorialCallToActionLayout.clearAnimation();
        tutorialCallToActionLayout.setVisibility(View.GONE);

        // Called from dispatchTouchEvent on every touch while the tutorial exists. The call to
        // action therefore appears only after 15 s without touches, and the next touch hides it
        // again.
        if (timerForCallToAction != null) {
            timerForCallToAction.cancel();
            timerForCallToAction = null;
        }

        // facciamo partire il task di visualizzazione tra tot millisecondi
        timerForCallToAction = new Timer();
        timerForCallToAction.schedule(new TutorialCallToActionTimerTask(tutorialCallToActionLayout), CALL_TO_ACTION_VISUALIZATION_TIMEOUT);
    }

    /**
     * Chiude la componente tutorial
     */
    private void hideTutorial() {
        tutorialLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) ? true : super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the tutorial exists, the gesture detector sees every event before the child views,
        // so swipes register even over views that consume touches. Without the tutorial, only
        // events no child consumed reach onTouchEvent.
        if (tutorialViewPager != null) {
            // resetto il monitor per la call to action per il tutorial
            restartCallToActionTimer();

            gestureDetector.onTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    // Gesture methods
    // ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void swipeFromLeftToRight() {
        // Without the tutorial, a left-to-right swipe closes the dashboard.
        Log.d("SWIPE", "swipeFromLeftToRight");
        // senza tutorial torniamo indietro
        if (tutorialViewPager == null) {
            finish();
        }
    }

    @Override
    public void swipeFromRightToLeft() {
        Log.d("SWIPE", "swipeFromRightToLeft");
        // Without the tutorial, a right-to-left swipe opens the menu. With it, only the last page
        // (6) closes the tutorial and opens registration; other pages are left to the ViewPager.
        if (tutorialViewPager == null) {
            // senza tutorial andiamo al menu
            goToMenuPage();
        } else if (tutorialViewPager.getCurrentItem() == 6) {
            // all'ultima pagina del tutorial chiudiamo il tutorial e passiamo
            // alla registrazione
            hideTutorial();
            startActivity(new Intent(getApplicationContext(), OnRegistrationMenuActivity.class));
            overridePendingTransition(R.anim.slide_enter_from_right_to_left, R.anim.slide_exit_from_right_to_left);
        }
    }

    @Override
    public void onTapUpInside() {
    }

    // Inner classes
    // ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * TimerTask che visualizza e fa lampeggiare la call to action del tutorial
     */
    private class TutorialCallToActionTimerTask extends TimerTask {
        private View viewToFlash = null;

        public TutorialCallToActionTimerTask(View view) {
            viewToFlash = view;
        }

        @Override
        public void run() {
            // dobbiamo fare le cose dal thread UI
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // visualizziamola, anche se lo è già

                    viewToFlash.setVisibility(View.VISIBLE);

                    // settiamo l'animazione per l'appare-scompari...
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    Animation fadeOut = new AlphaAnimation(1, 0);

                    // durata
                    fadeIn.setDuration(FLASHING_ANIMATION_DURATION);
                    fadeOut.setDuration(FLASHING_ANIMATION_DURATION);

                    // offset
                    fadeOut.setStartOffset(FLASHING_ANIMATION_DURATION);

                    // ripetizione infinita
                    fadeIn.setRepeatCount(Animation.INFINITE);
                    fadeOut.setRepeatCount(Animation.INFINITE);

                    // facciamo partire l'animazione
                    viewToFlash.startAnimation(fadeIn);
                    viewToFlash.startAnimation(fadeOut);
                }
            });
        }
    }

    /**
     * TimerTask che controlla periodicamente se stanno arrivando dati dalla bici
     */
    private class CheckIfSomeDataIsArrivingTask extends TimerTask {

        private static final String TAG = "CheckDataIsArrived";
        // variabili usate per la gestione del timer e dei tentativi
        private Timer timer = null;
        /**
         * Counts timeouts over the whole life of this task. Arriving data does not lower it.
         */
        private int tentatives = 0;

        public CheckIfSomeDataIsArrivingTask(Timer timer) {
            this.timer = timer;
        }

        /**
         * Does nothing until the first packet sets lastDataUpdateTime. On a gap of more than 1 s,
         * it re-enables communication and restarts the wait from now, up to three times. The
         * fourth gap shows the communication error and stops checking. With the 1.5 s period, each
         * attempt gets about 1.5 s to bring data back.
         */
        @Override
        public void run() {
            // controlliamo solo se sono già arrivati dati almeno una volta
            if (lastDataUpdateTime != null) {
                Log.d(TAG, "check-data. intervallo tra ora e l'ultima volta che sono arrivati dati: " + Math.abs((new Date().getTime() - lastDataUpdateTime.getTime())));

                // se è più di un secondo che non ci arrivano dati, proviamo
                // a riabilitare la trasmissione..
                if (Math.abs((new Date().getTime() - lastDataUpdateTime.getTime())) > MILLIS_INTERVAL_TIMEOUT_TO_WAIT_DATA) {
                    Log.d(TAG, "timeout dati non arrivati");

                    if (tentatives >= 3) {
                        // dopo 3 tentativi mostriamo l'errore di comunicazione
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    new AlertDialog.Builder(DashboardPageActivity.this).setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle(R.string.alertdialog_communication_error_title).setMessage(R.string.alertdialog_communication_error_message)
                                            .setNegativeButton(R.string.alertdialog_answer_ok, null).show();
                                }
                            }
                        });

                        // cancello il timer check e il timer interno
                        timer.cancel();
                        timer = null;
                        // Clearing the static field lets the next onResume schedule a fresh check.
                        checkIfSomethingDataArrived = null;
                    } else {
                        Commander.enableCommunication(true);

                        // resettiamo anche la data
                        lastDataUpdateTime = new Date();
                        tentatives++;
                    }

                }
            }
        }
    }

    /**
     * Classe che è subclasse del TimerTask - usata per i tentativi multipli di richiesta lock finché non arriva la conferma
     */
    private class LockMultipleTentativesTask extends TimerTask {

        int minutesAvailable = 0; // minuti per cui si bloccherá
        int counter = 0; // contatore dell'esecuzione del task fino ad ora

        Timer timer = null; // timer che esegue il task, cancellato al bisogno

        public LockMultipleTentativesTask(Timer timer, int minutesAvailable) {
            super();
            this.timer = timer;
            this.minutesAvailable = minutesAvailable;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("lockmultipler", "counter: " + counter);

                    // Gives up while still in LOCK_CHECK after five retries. Runs start at 500 ms
                    // and repeat every 500 ms, so the sixth run, about 3 s after the first
                    // request, gives up. It resets the status to BIKE_UNLOCKED, leaves service
                    // mode and shows the error.
                    if (((AppModel.actualLockProcessStatus == LockStatus.LOCK_CHECK) & (counter >= 5))) {
                        // se sto ancora aspettando.. e ho fatto 5 tentativi
                        Log.d("lockmultipler", "cancel timer");

                        lockingBikeDialog.cancel();
                        lockingBikeDialog = null;
                        AppModel.actualLockProcessStatus = LockStatus.BIKE_UNLOCKED;
                        Commander.exitServiceFromLock();

                        if (!isFinishing()) {
                            // visualiziamo un messaggio...
                            new AlertDialog.Builder(DashboardPageActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.alertdialog_impossible_to_lock_title)
                                    .setMessage(R.string.alertdialog_impossible_to_lock_message).setNegativeButton(R.string.alertdialog_answer_ok, null).show();
                        }

                        // When started from lockButtonClick, timer and multipleTentativeLockTimer
                        // are the same Timer. Cancelling a Timer a second time has no further
                        // effect.
                        timer.cancel();

                        multipleTentativeLockTimer.cancel();
                    } else if (AppModel.actualLockProcessStatus == LockStatus.LOCK_CONFIRM) {
                        timer.cancel();
                        multipleTentativeLockTimer.cancel();
                    } else {
                        // altrimenti riproviamo la richiesta di lock...
                        Log.d("lockmultipler", "retry");
                        // Each retry sends the same minute count again, so the feedback match in
                        // hRefresh still holds.
                        Commander.requestBikeLock(minutesAvailable);
                        // incrementiamo il contatore
                        counter++;
                    }
                }
            });

        }
    }

    /**
     * Task usato per l'attivazione dopo tot con una pressione prolungata del bottone lock
     */
    private class LockActivationTask extends TimerTask {

        float x = 0, y = 0;
        LockOnTouchListener onTouchListener = null;
        Timer timer = null;

        public LockActivationTask(float x, float y, LockOnTouchListener onTouchListener, Timer timer) {
            super();

            this.x = x;
            this.y = y;

            this.onTouchListener = onTouchListener;
            this.timer = timer;
        }

        /**
         * Called by the touch listener, so the task tests the latest finger position rather than
         * the one at ACTION_DOWN.
         */
        public void setTouchPosition(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Runs on the Timer thread; lockButtonClick posts its own work to the UI thread. The timer
         * is cancelled after this single run whether or not the lock was requested.
         */
        @Override
        public void run() {
            // controlliamo se siamo sopra il lock button con gli stessi criteri impiegati in DOWN e MOVE...
            // se sì.. eseguiamo una sola volta...
            // sincronizzato con onTouch, così solo uno dei due thread richiede il lock
            synchronized (onTouchListener) {
                if (!isPointIntoATrasparentPixelOfBitmap((int) x, (int) y, ((BitmapDrawable) lockBtn.getDrawable()).getBitmap()) && (!onTouchListener.alreadyShown)) {
                    Log.d(TAG, "Lock LOCK TASK");
                    onTouchListener.alreadyShown = true;
                    lockButtonClick(lockBtn);
                }
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Listener per la pressione prolungata sul bottone lock
     */
    private class LockOnTouchListener implements View.OnTouchListener {

        /**
         * A press longer than MILLIS_TIMEOUT_TO_LOCK (1 s) on an opaque pixel of the sticker
         * requests the lock. Three paths can fire it: the scheduled LockActivationTask, a later
         * DOWN or MOVE, or the UP. alreadyShown lets only the first of them call lockButtonClick
         * during a press.
         */
        private Date onTouchStartAtTime = null; // Date di inizio tocco del bottone lock
        private boolean alreadyShown = false; // se il lock è già stato richiesto durante questa pressione

        private Timer timer = null;
        private LockActivationTask lockActivationTask = null;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public synchronized boolean onTouch(View v, MotionEvent event) {
            // se è action DOWN (i.e. l'utente ha premuto lo schermo)
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                final Bitmap bitmap = ((BitmapDrawable) lockBtn.getDrawable()).getBitmap();

                // se il pixel toccato non è trasparente, mandiamo giù il bottone
                if (!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(), bitmap)) {

                    lockBtn.setImageResource(R.drawable.homepage_lock_btn_down);

                    // all'inizio della pressione avviamo il task che attiva il
                    // lock dopo il timeout
                    if (onTouchStartAtTime == null) {
                        // onTouchStartAtTime is null only between presses because ACTION_UP clears
                        // it, so the timer and alreadyShown are set up once per press.
                        onTouchStartAtTime = new Date();
                        alreadyShown = false;

                        timer = new Timer();
                        lockActivationTask = new LockActivationTask(event.getX(), event.getY(), this, timer);
                        // The task fires once after 1 s and tests the last position handed to it
                        // through setTouchPosition.
                        timer.schedule(lockActivationTask, MILLIS_TIMEOUT_TO_LOCK);

                    } else if (!alreadyShown) {
                        // pressione già in corso: aggiorniamo la posizione per
                        // il task e controlliamo il tempo trascorso

                        if (timer != null) {
                            lockActivationTask.setTouchPosition(event.getX(), event.getY());
                        }

                        if ((!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(),
                                ((BitmapDrawable) lockBtn.getDrawable()).getBitmap()))
                                && (onTouchStartAtTime != null)) {

                            long timeDiff = (new Date().getTime()) - onTouchStartAtTime.getTime();

                            // se il tempo di differenza è più di X millisecondi, 1 secondo
                            if (timeDiff > MILLIS_TIMEOUT_TO_LOCK) {
                                alreadyShown = true;
                                Log.d(TAG, "Lock TOUCH DOWN");
                                lockButtonClick(lockBtn);
                            }
                        }
                    } else {
                        // lock già richiesto: cancelliamo il timer
                        if (timer != null && alreadyShown) {
                            // Once the lock has been requested, the pending task has nothing left
                            // to do.
                            timer.cancel();
                            timer = null;
                        }
                    }
                }
                // se è action UP (l'utente ha alzato il dito)
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Releasing before the timeout cancels the scheduled task, so a short tap never
                // locks.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                lockBtn.setImageResource(R.drawable.homepage_lock_btn_up);
                // controllo sul onTouchStartAtTime...
                if ((!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(), ((BitmapDrawable) lockBtn.getDrawable()).getBitmap()))
                        && (onTouchStartAtTime != null)) {
                    // A release after more than 1 s, still on the sticker, requests the lock if
                    // neither the task nor a MOVE already did.
                    long timeDiff = (new Date().getTime()) - onTouchStartAtTime.getTime();

                    // se il tempo di differenza è più di X millisecondi, 1 secondo
                    if (timeDiff > MILLIS_TIMEOUT_TO_LOCK) {
                        if (!alreadyShown) {
                            alreadyShown = true;
                            Log.d(TAG, "Lock TOUCH UP");
                            lockButtonClick(lockBtn);
                        }
                    }
                }

                // Clearing the start time ends the press, so the next ACTION_DOWN starts a fresh
                // one.
                onTouchStartAtTime = null;
            }
            // se l'utente ha mosso il dito, aggiorniamo la posizione e
            // controlliamo se è ancora sul bottone
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                // After the lock request the timer is dropped. Before it, the task gets the new
                // position, so it checks where the finger is when it fires.
                if (timer != null) {
                    if (alreadyShown) {
                        timer.cancel();
                        timer = null;
                    } else {
                        lockActivationTask.setTouchPosition(event.getX(), event.getY());
                    }
                }

                if ((!isPointIntoATrasparentPixelOfBitmap((int) event.getX(), (int) event.getY(), ((BitmapDrawable) lockBtn.getDrawable()).getBitmap()))
                        && (onTouchStartAtTime != null)) {
                    long timeDiff = (new Date().getTime()) - onTouchStartAtTime.getTime();

                    // se il tempo di differenza è più di X millisecondi, 1 secondo
                    if (timeDiff > MILLIS_TIMEOUT_TO_LOCK) {
                        // solo la prima volta...
                        if (!alreadyShown) {
                            Log.d(TAG, "Lock TOUCH MOVED");

                            alreadyShown = true;
                            lockButtonClick(lockBtn);
                        }
                    }

                }
            }

            // Always consuming the event keeps ACTION_MOVE and ACTION_UP coming to this listener,
            // even for presses that start on a transparent pixel.
            return true;
        }
    }

    /**
     * Listener che permette il reset dei chilometraggi parziali con una pressione prolungata sull'indicatore del chilometraggio stesso
     */
    private class ResetPartialKmOnTouchListener implements View.OnTouchListener {

        /**
         * One instance serves both partial km labels, so they share this timer.
         */
        private Timer gestureTimer = null;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // quando viene innescato il tocco sulla label
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // resetto il timer corrente
                if (gestureTimer != null) {
                    // A new press cancels any reset still pending from an earlier one.
                    gestureTimer.cancel();
                }

                // visualizzo il messaggio di reset e faccio lampeggiare i km parziali
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        partialKmTitleLbl.setText(R.string.homepage_reset_message);

                        // settiamo l'animazione per l'appare-scompari...
                        Animation fadeIn = new AlphaAnimation(0, 1);
                        Animation fadeOut = new AlphaAnimation(1, 0);

                        // durata
                        fadeIn.setDuration(FLASHING_ANIMATION_DURATION);
                        fadeOut.setDuration(FLASHING_ANIMATION_DURATION);

                        // offset
                        fadeOut.setStartOffset(FLASHING_ANIMATION_DURATION);

                        // ripetizione infinita
                        fadeIn.setRepeatCount(Animation.INFINITE);
                        fadeOut.setRepeatCount(Animation.INFINITE);

                        // facciamo partire l'animazione
                        partialKmLbl.startAnimation(fadeIn);
                        partialKmLbl.startAnimation(fadeOut);
                    }
                });

                gestureTimer = new Timer();
                // Holding for 2 s resets the partial km on the bike (and locally in demo mode) and
                // restores the title. Releasing earlier cancels it in ACTION_UP.
                gestureTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // avvisiamo che dobbiamo resettare i chilometri parziali
                        Commander.resetKm();
                        if (AppModel.DEBUG_GUI) {
                            // resetto anche localmente, per la simulazione
                            DemoModeService.instance().resetPartialKm();
                        }

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // settiamo nuovamente la label originaria e
                                // stoppiamo l'animazione sulla label
                                partialKmTitleLbl.setText(R.string.homepage_partialkm_lbl);
                                partialKmLbl.clearAnimation();
                            }
                        });

                        resetTimers();
                    }
                }, TIMEOUT_EFFECTIVE_RESET);
            }
            // se lascio l'azione di touch della label, distruggo il timer&settaggio
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                resetTimers();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // settiamo nuovamente la label originaria e
                        // stoppiamo l'animazione sulla partialKmLabel
                        partialKmTitleLbl.setText(R.string.homepage_partialkm_lbl);
                        partialKmLbl.clearAnimation();
                    }
                });
            }

            // Consuming ACTION_DOWN is what makes ACTION_UP arrive here.
            return true;
        }

        private void resetTimers() {
            if (gestureTimer != null) {
                gestureTimer.cancel();
                gestureTimer = null;
            }
        }
    }

}
