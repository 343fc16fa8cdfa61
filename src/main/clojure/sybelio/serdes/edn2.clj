(ns sybelio.serdes.edn2
  "The functions that sybelio.serdes.EdnSerde calls: values as EDN text in UTF-8."
  (:require [clojure.edn :as edn])
  (:import (java.nio.charset StandardCharsets)
           (org.apache.kafka.common.serialization Deserializer Serializer)))

(defn EdnSerde-serializer [_]
  (reify Serializer
    (serialize [_ _ data]
      ;; nil stays null, Kafka's tombstone, rather than becoming the text "nil"
      (when (some? data)
        (.getBytes (pr-str data) StandardCharsets/UTF_8)))))

(defn EdnSerde-deserializer [_]
  (reify Deserializer
    (deserialize [_ _ data]
      (when data
        (edn/read-string (String. ^bytes data StandardCharsets/UTF_8))))))

;; The serde holds no state, but Kafka Streams calls both on a serde it creates from a class name.
(defn EdnSerde-configure [_ _ _])

(defn EdnSerde-close [_])
