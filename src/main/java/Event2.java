public final class Event2
{
	public final short code;
	public final int[] offsets;
	public final Object[] args;
	
	public Event2(final short shortCode, final Object[] arguments, final int[] offsets)
	{
		this.code = shortCode;
		this.offsets = offsets;
		this.args = arguments;
	}

}
