import java.io.IOException;

/**
 * Klassen representerar ett <code>Exception</code>-objekt som simulerar
 * ett annat speciellt typ av fel som finns, nämligen det förhållandet att
 * det var något fel med <b>httpgateway</b>-datorn. På samma sätt som
 * <code>NumberFormatException</code> osv.
 */
public final class GatewayException extends IOException {
    private String data;
    public GatewayException(String error) {
    	super(error);
		data = error;
    }
    /**
     * A null message prints as empty; the trimmed text is suffixed to mark it as a gateway error.
     */
    public final  String toString() {
    	if (data == null) data = "";
    	data = data.trim();
    	return data + " (Error from http gateway)";
    }

} /*--- end GatewayException ---*/
