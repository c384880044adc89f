package kit.data.script.model;

/**
 * The script list's name for a stored script (ScriptInfo); the repository hands out instances of
 * this class, so both names fit every script it returns.
 */
public class UserScript extends ScriptInfo {
}
