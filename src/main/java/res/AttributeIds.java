/*
 * Groups attribute ids into three fixed sets of five, seven and ten entries, shared as static
 * arrays by code that reads styled attributes.
 */
package res;

// Styled attribute id arrays
public abstract class AttributeIds {

        public static final int[] attrIdsBasic = {16843173, 16843551, 16844359, 2130968617, 2130968732};

        public static final int[] attrIdsExtra = {2130968707, 2130968708, 2130968709, 2130968710, 2130968711,
                2130968712, 2130968713};

        public static final int[] attrIdsFull = {16844082, 16844083, 16844095, 16844143, 16844144, 2130968705,
                2130968714, 2130968715, 2130968716, 2130968852};
    }
