package result;

/** What a background action task gives back; the present tasks give none (null). */
public class ActionResult {
}
