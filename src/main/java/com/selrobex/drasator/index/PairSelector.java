package com.selrobex.drasator.index;

/**
 * Selects the two leading values of a binary order (and of the unary order counted with it) from a quad holding
 * subject, predicate and object as X, Y and Z.
 */
public enum PairSelector {
	SP {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getX();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getY();
		}
	},
	SO {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getX();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getZ();
		}
	},
	PS {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getY();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getX();
		}
	},
	PO {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getY();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getZ();
		}
	},
	OS {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getZ();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getX();
		}
	},
	OP {
		@Override
		public long first(final Quad theQuad) {
			return theQuad.getZ();
		}

		@Override
		public long second(final Quad theQuad) {
			return theQuad.getY();
		}
	};

	public abstract long first(Quad theQuad);

	public abstract long second(Quad theQuad);

	/**
	 * The selector of a binary order, or of a unary order (the binary order counted from the same ternary index: S with
	 * SP, P with PO, O with OS). Context orders count neither value and get {@link #SP}.
	 */
	public static PairSelector getSelector(final IndexOrder theOrder) {
		switch (theOrder) {
			case SO: case SOC: case SO_NOC:
				return SO;
			case PS: case PSC: case PS_NOC:
				return PS;
			case PO: case POC: case PO_NOC: case P: case PC: case P_NOC:
				return PO;
			case OS: case OSC: case OS_NOC: case O: case OC: case O_NOC:
				return OS;
			case OP: case OPC: case OP_NOC:
				return OP;
			default:
				return SP;
		}
	}
}
