package account.format;

public class ForegroundAppUtils {
}
