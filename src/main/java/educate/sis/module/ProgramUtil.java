package educate.sis.module;

/**
 * Put into the context as "programUtil" for the templates; they call nothing on it.
 */
public class ProgramUtil {
}
