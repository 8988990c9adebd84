package it.zalvanex.bikeplus.model;

import it.zalvanex.bikeplus.bluetooth.BluetoothServiceInterface;
import it.zalvanex.bikeplus.model.enumeratives.AppMode;
import it.zalvanex.bikeplus.model.enumeratives.AuthenticationProcessStatus;
import it.zalvanex.bikeplus.model.enumeratives.LockStatus;

/**
 * Session state of the app. The static fields outlive destroyIstance(); the Bluetooth state and the
 * keep-alive flag belong to the instance and start again from false.
 */
public class AppModel {
    // SINGLETON... è l'unica istanza di AppModel presente nell'applicazione
    private static AppModel AppModelSess = null;

    // modalità demo
    public static boolean DEBUG_GUI = false;
    // il dashboard si apre in modalità tutorial dopo una registrazione
    public static boolean TUTORIAL_ACTIVE = false;
    public static AppMode ACTIVE_MODE = AppMode.DEFAULT;
    // bici connessa
    public static Bikes actualBike = null;
    // servizio bluetooth
    public static BluetoothServiceInterface mService = null;
    public static AuthenticationProcessStatus actualAuthenticationProcessStatus = AuthenticationProcessStatus.UNKNOWN_STATUS;
    public static LockStatus actualLockProcessStatus = LockStatus.LOCK_STATUS_UNKNOWN;
    public static boolean connectedBikeHasToRecall = false;

    // bluetooth connesso
    private boolean btState = false;
    // invio del messaggio "app viva"
    private boolean sendSayAppIsAlive = false;

    public static AppModel instance() {
        if (AppModelSess == null) {
            AppModelSess = new AppModel();
        }
        return AppModelSess;
    }

    public static void destroyIstance() {
        AppModelSess = null;
    }

    public boolean getBTState() {
        return btState;
    }

    public void setBTState(boolean btState) {
        this.btState = btState;
    }

    public boolean mustSendSayAppIsAlive() {
        return sendSayAppIsAlive;
    }

    public void setMustSendSayAppIsAlive(boolean sendSayAppIsAlive) {
        this.sendSayAppIsAlive = sendSayAppIsAlive;
    }
}
