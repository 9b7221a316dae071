package t3.auth.model.json;

/**
 * The Access Manager's settings for this user (the JSON object of /app/v1/settings); the program
 * reads none of them yet.
 */
public class AccessManagerSettings {
}
