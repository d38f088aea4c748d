/** A queued message of the game: its text id, the values for the text and its icon {sheet, frame}. */
public final class Message
{
	public final short code;
	public final int[] icon;
	public final Object[] args;
	
	public Message(final short code, final Object[] args, final int[] icon)
	{
		this.code = code;
		this.icon = icon;
		this.args = args;
	}

}
