package sample;

import com.zenvenix.ClassInfo;
import com.zenvenix.util.DynamicPersistent;

/**
 * A user class outside com.zenvenix, whose objects the dbdump tools walk field by field.
 */
public class Part extends DynamicPersistent {
    public String name;
    public int count;
    public int[] sizes;
    public String[] tags;
    public Part other;
    public Object extra;

    public Part(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public Part(ClassInfo ci) {
        super(ci);
    }

    /** A nested class: its name holds a '$'. */
    public static class Inner extends Part {
        public Inner(String name, int count) {
            super(name, count);
        }

        public Inner(ClassInfo ci) {
            super(ci);
        }
    }
}
