/*
 * Implements a Kafka Serde whose behaviour lives in functions of the sybelio.serdes.edn2
 * namespace. Each method reads one Var and, if it holds a non-null function, calls it with this
 * instance first and casts its result. Because the Var is read on every call, redefining a
 * function changes the next call. Object methods fall back to the inherited versions; the Serde
 * methods and main throw UnsupportedOperationException instead.
 */
package sybelio.serdes;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serializer;

public class EdnSerde implements Serde {
    /**
     * Static field initializers run before the static block, so these Vars are interned before the
     * namespace load binds them; each name is EdnSerde- plus the method it backs.
     */
    private static final Var mainVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-main");
    private static final Var equalsVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-equals");
    private static final Var toStringVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-toString");
    private static final Var hashCodeVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-hashCode");
    private static final Var cloneVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-clone");
    private static final Var serializerVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-serializer");
    private static final Var deserializerVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-deserializer");
    private static final Var configureVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-configure");
    private static final Var closeVar = Var.internPrivate("sybelio.serdes.edn2", "EdnSerde-close");

    static {
        // Loads the sybelio.serdes.edn2 namespace once, when the class is initialized. That load
        // is what binds the Vars above. If it fails, class initialization fails and the class
        // cannot be used.
        try {
            Util.loadWithClass("/sybelio/serdes/edn2", EdnSerde.class);
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    @Override
    public boolean equals(Object o) {
        Var var = EdnSerde.equalsVar;
        // An unbound Var, or one bound to nil, selects the inherited Object behaviour.
        Object v = var.isBound()? var.get() : null;
        // The function must return a Boolean, or the cast fails with a ClassCastException or
        // NullPointerException.
        return v != null? ((Boolean)((IFn)v).invoke(this, o)).booleanValue() : super.equals(o);
    }

    @Override
    public String toString() {
        Var var = EdnSerde.toStringVar;
        Object v = var.isBound()? var.get() : null;
        return v != null? (String)((IFn)v).invoke(this) : super.toString();
    }

    @Override
    public int hashCode() {
        Var var = EdnSerde.hashCodeVar;
        Object v = var.isBound()? var.get() : null;
        // Any Number is accepted and narrowed, so a Long 4294967297 becomes 1.
        return v != null? ((Number)((IFn)v).invoke(this)).intValue() : super.hashCode();
    }

    @Override
    public Object clone() {
        // Checked exceptions from super.clone() or the function are rethrown unchecked, since no
        // throws clause is declared.
        try {
            Var var = EdnSerde.cloneVar;
            Object v = var.isBound()? var.get() : null;
            return v != null? ((IFn)v).invoke(this) : super.clone();
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public Serializer serializer() {
        Var var = EdnSerde.serializerVar;
        Object v;
        // No fallback here; the result must be a Serializer or the cast fails.
        if((v = var.isBound()? var.get() : null) != null)
            return (Serializer)((IFn)v).invoke(this);
        else
            throw new UnsupportedOperationException("serializer (sybelio.serdes.edn2/EdnSerde-serializer not defined?)");
    }

    public Deserializer deserializer() {
        Var var = EdnSerde.deserializerVar;
        Object v;
        if((v = var.isBound()? var.get() : null) != null)
            return (Deserializer)((IFn)v).invoke(this);
        else
            throw new UnsupportedOperationException("deserializer (sybelio.serdes.edn2/EdnSerde-deserializer not defined?)");
    }

    public void configure(Map map, boolean isKey) {
        Var var = EdnSerde.configureVar;
        Object v;
        if((v = var.isBound()? var.get() : null) != null) {
            ((IFn)v).invoke(this, map, isKey ? Boolean.TRUE : Boolean.FALSE);
        } else {
            throw new UnsupportedOperationException("configure (sybelio.serdes.edn2/EdnSerde-configure not defined?)");
        }
    }

    public void close() {
        Var var = EdnSerde.closeVar;
        Object v;
        if((v = var.isBound()? var.get() : null) != null) {
            ((IFn)v).invoke(this);
        } else {
            throw new UnsupportedOperationException("close (sybelio.serdes.edn2/EdnSerde-close not defined?)");
        }
    }

    public static void main(String args[]) {
        Var var = EdnSerde.mainVar;
        Object v;
        if((v = var.isBound()? var.get() : null) != null) {
            ((IFn)v).applyTo(RT.seq(args));
        } else {
            throw new UnsupportedOperationException("sybelio.serdes.edn2/EdnSerde-main not defined");
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so the throwable keeps its own type; the RuntimeException
        // return type lets callers write throw sneakyThrow(...).
        throw (T)throwable;
    }
}
