/*
 * Checked exception thrown by node eval methods when a selector cannot be evaluated.
 */
package progress.message.broker.parser;

public class EvalException extends Exception {
    public EvalException() { }
    
    public EvalException(String message) { 
        super(message); 
    }
}
