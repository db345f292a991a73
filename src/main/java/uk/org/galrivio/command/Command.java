/*
 * Holds one command, with its code, command text and validation text, plus a createAlertOn mode
 * that the two predicates compare case-insensitively to decide whether an outcome should raise an
 * alert.
 */
package uk.org.galrivio.command;

public class Command {
    public String code;
    public String commandString;
    public String createAlertOn = "";
    public String validationString;

    public Command() {
    }

    public boolean shouldCreateAlertOnError() {
        String alertOn = this.createAlertOn;
        // The mode "always" matches both outcomes; a null mode gives false, and the default empty
        // string matches neither outcome.
        return alertOn != null && (alertOn.equalsIgnoreCase("always") || this.createAlertOn.equalsIgnoreCase("error"));
    }

    public boolean shouldCreateAlertOnSuccess() {
        String alertOn = this.createAlertOn;
        return alertOn != null && (alertOn.equalsIgnoreCase("always") || this.createAlertOn.equalsIgnoreCase("success"));
    }

    public Command(String commandString) {
        this.code = "ADHOC";
        this.commandString = commandString;
    }
}
