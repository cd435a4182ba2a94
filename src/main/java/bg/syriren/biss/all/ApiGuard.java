package bg.syriren.biss.all;

/**
 * Records which operation the current request performs, so that the library lookup can choose by
 * it. EndpointInterceptor clears it before every request.
 */
public class ApiGuard
{
	private static volatile OperationType operationType;

	private ApiGuard()
	{
	}

	/**
	 * A new request starts with no operation recorded.
	 */
	public static void check()
	{
		operationType = null;
	}

	public static void checkAllowed( OperationType type )
	{
		operationType = type;
	}

	public static OperationType getOperationType()
	{
		return operationType;
	}
}
