package ralroto.dcerpc;

import java.io.IOException;

public class DcerpcException extends IOException {

    public DcerpcException( String msg ) {
        super( msg );
    }
}
