package systems.oblazo.theme;

/** Status level of a reading; HpUI.statusColor maps each one to a theme colour. */
public enum Status {
    NORMAL,
    WARNING,
    ALARM
}
