/*
 * Checked exception for a management command that cannot be processed; it carries a
 * CommandResponse that callers read back through getResponse.
 */
package bxm.instance;

/**
 * 처리할 수 없는 관리 명령
 */
public class InvalidCommandException extends Exception {

	private static final long serialVersionUID = 1L;

	private final CommandResponse response;

	public InvalidCommandException(CommandResponse response, String message) {
		super(message);
		this.response = response;
	}

	public CommandResponse getResponse() {
		return response;
	}
}
