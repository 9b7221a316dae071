package utils.docsview;

/**
 * A mutable holder for one ValueNode; the no-argument constructor leaves value null until it is
 * assigned.
 */
class ValueHolder{
	public ValueNode value;
		
		public ValueHolder(){
			super();
		}

		public ValueHolder(ValueNode value){
			super();
			this.value=value;
		}
		
}
