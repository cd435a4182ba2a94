package bg.syriren.biss.all;

/**
 * Answers a card operation that returns nothing but its outcome.
 */
public class ConfirmResponse extends BaseResponse
{
}
