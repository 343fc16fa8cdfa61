(ns sybelio.serdes.fressian
  "The functions that sybelio.serdes.FressianSerde calls: values as Fressian binary."
  (:require [clojure.data.fressian :as fressian])
  (:import (java.nio ByteBuffer)
           (org.apache.kafka.common.serialization Deserializer Serializer)))

(defn FressianSerde-serializer [_]
  (reify Serializer
    (serialize [_ _ data]
      ;; nil stays null, Kafka's tombstone
      (when (some? data)
        ;; write's buffer views the stream's whole internal array; copy only the bytes written
        (let [^ByteBuffer buffer (fressian/write data)
              bytes (byte-array (.remaining buffer))]
          (.get buffer bytes)
          bytes)))))

(defn FressianSerde-deserializer [_]
  (reify Deserializer
    (deserialize [_ _ data]
      (when data
        (fressian/read data)))))

;; Nothing to configure or release, but Kafka Streams calls both on a serde it creates from a class name.
(defn FressianSerde-configure [_ _ _])

(defn FressianSerde-close [_])
