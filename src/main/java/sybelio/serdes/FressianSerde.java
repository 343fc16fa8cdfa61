/*
 * Adapts Kafka's Serde interface to functions in the sybelio.serdes.fressian namespace, one Var
 * per method. On each call the method reads its Var; when bound to a non-null function it invokes
 * it with this instance as the first argument, so the Clojure side sees the same object Kafka
 * holds. equals, toString, hashCode and clone degrade to Object's behaviour when their function is
 * missing, while serializer, deserializer, configure, close and main fail with
 * UnsupportedOperationException. Nothing is cached in fields, so instances carry no state of their
 * own.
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

public class FressianSerde implements Serde {
    /**
     * Interned when the class initializes, before the namespace load below defines them; an
     * undefined function leaves its Var unbound.
     */
    private static final Var mainVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-main");
    private static final Var equalsVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-equals");
    private static final Var toStringVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-toString");
    private static final Var hashCodeVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-hashCode");
    private static final Var cloneVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-clone");
    private static final Var serializerVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-serializer");
    private static final Var deserializerVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-deserializer");
    private static final Var configureVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-configure");
    private static final Var closeVar = Var.internPrivate("sybelio.serdes.fressian", "FressianSerde-close");

    static {
        // Loads the sybelio.serdes.fressian namespace when the class is initialized, binding the
        // Vars above. If the load fails, class initialization fails.
        try {
            Util.loadWithClass("/sybelio/serdes/fressian", FressianSerde.class);
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }
    @Override
    public boolean equals(Object o) {
        Var var = FressianSerde.equalsVar;
        // Without a bound function, equality falls back to identity.
        Object v = var.isBound()? var.get() : null;
        return v != null? ((Boolean)((IFn)v).invoke(this, o)).booleanValue() : super.equals(o);
    }

    @Override
    public String toString() {
        Var var = FressianSerde.toStringVar;
        Object v = var.isBound()? var.get() : null;
        // The function's result is cast to String, so returning a non-string throws
        // ClassCastException.
        return v != null? (String)((IFn)v).invoke(this) : super.toString();
    }

    @Override
    public int hashCode() {
        Var var = FressianSerde.hashCodeVar;
        Object v = var.isBound()? var.get() : null;
        // The result may be any Number; intValue keeps its low 32 bits.
        return v != null? ((Number)((IFn)v).invoke(this)).intValue() : super.hashCode();
    }

    @Override
    public Object clone() {
        try {
            Var var = FressianSerde.cloneVar;
            Object v = var.isBound()? var.get() : null;
            // Both branches sit in the try, so a CloneNotSupportedException or any function
            // failure leaves unchecked.
            return v != null? ((IFn)v).invoke(this) : super.clone();
        } catch(Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public Serializer serializer() {
        Var var = FressianSerde.serializerVar;
        Object v;
        // The Serializer comes from the function on each call; nothing here reuses an earlier
        // instance.
        if((v = var.isBound()? var.get() : null) != null)
            return (Serializer)((IFn)v).invoke(this);
        else
            throw new UnsupportedOperationException("serializer (sybelio.serdes.fressian/FressianSerde-serializer not defined?)");
    }

    public Deserializer deserializer() {
        Var var = FressianSerde.deserializerVar;
        Object v;
        // Same lookup as serializer, cast to Deserializer.
        if((v = var.isBound()? var.get() : null) != null)
            return (Deserializer)((IFn)v).invoke(this);
        else
            throw new UnsupportedOperationException("deserializer (sybelio.serdes.fressian/FressianSerde-deserializer not defined?)");
    }

    public void configure(Map map, boolean isKey) {
        Var var = FressianSerde.configureVar;
        Object v;
        if((v = var.isBound()? var.get() : null) != null) {
            ((IFn)v).invoke(this, map, isKey ? Boolean.TRUE : Boolean.FALSE);
        } else {
            throw new UnsupportedOperationException("configure (sybelio.serdes.fressian/FressianSerde-configure not defined?)");
        }
    }

    public void close() {
        Var var = FressianSerde.closeVar;
        Object v;
        if((v = var.isBound()? var.get() : null) != null) {
            ((IFn)v).invoke(this);
        } else {
            throw new UnsupportedOperationException("close (sybelio.serdes.fressian/FressianSerde-close not defined?)");
        }
    }

    public static void main(String args[]) {
        Var var = FressianSerde.mainVar;
        Object v;
        if((v = var.isBound()? var.get() : null) != null) {
            ((IFn)v).applyTo(RT.seq(args));
        } else {
            throw new UnsupportedOperationException("sybelio.serdes.fressian/FressianSerde-main not defined");
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast lets a checked throwable escape without being wrapped.
        throw (T)throwable;
    }
}
