/*
 * Lock exchange states; AppModel starts actualLockProcessStatus at LOCK_STATUS_UNKNOWN.
 */
package it.zalvanex.bikeplus.model.enumeratives;

public enum LockStatus {
    LOCK_STATUS_UNKNOWN,
    LOCK_CHECK,
    LOCK_CONFIRM,
    LOCK_REQUEST,
    BIKE_LOCKED,
    UNLOCK_REQUEST,
    BIKE_UNLOCKED;
}
