package puzzle.appservice.com.models.requests;

/**
 * The options request carries no fields.
 */
public class OptionRequest {
}
