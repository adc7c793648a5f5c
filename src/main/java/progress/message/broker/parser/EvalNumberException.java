/*
 * Subtype of EvalException for numeric failures, such as DivideTerm's long division by zero.
 */
package progress.message.broker.parser;

public class EvalNumberException extends EvalException {
    public EvalNumberException() { }
    
    public EvalNumberException(String message) { 
        super(message); 
    }
}
