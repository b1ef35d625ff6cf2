package coldfusion.xml.rpc;

/**
 * Stand-in for ColdFusion's component servlet, which is always up here.
 */
public class CFCServlet {

    private static final CFCServlet SERVLET = new CFCServlet();

    public static CFCServlet getCFCServlet() {
        return SERVLET;
    }
}
